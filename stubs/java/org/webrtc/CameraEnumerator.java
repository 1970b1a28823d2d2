/* Stand-in for WebRTC's CameraEnumerator (org.webrtc, a native library). */
package org.webrtc;

public interface CameraEnumerator {
  String[] getDeviceNames();

  boolean isFrontFacing(String deviceName);

  boolean isBackFacing(String deviceName);
}
