/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK). */
package com.calvovex.owt.base;

public interface VideoCapturer extends org.webrtc.VideoCapturer {
  int getWidth();

  int getHeight();

  int getFps();

  Stream.StreamSourceInfo.VideoSourceInfo getVideoSource();
}
