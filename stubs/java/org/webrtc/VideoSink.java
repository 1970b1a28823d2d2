/* Stand-in for WebRTC's VideoSink (org.webrtc, a native library). */
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
