/* Stand-in for WebRTC's CapturerObserver (org.webrtc, a native library). */
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);
}
