/* Stand-in for WebRTC's CameraVideoCapturer (org.webrtc, a native library). */
package org.webrtc;

/**
 * CameraEventsHandler here declares only onCameraError, of WebRTC's several camera callbacks.
 */
public interface CameraVideoCapturer extends VideoCapturer {
  interface CameraEventsHandler {
    void onCameraError(String errorDescription);
  }

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorDescription);
  }

  void switchCamera(CameraSwitchHandler switchEventsHandler);
}
