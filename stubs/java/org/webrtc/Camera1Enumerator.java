/*
 * Stand-in for WebRTC's Camera1Enumerator (org.webrtc, a native library): lists the cameras that
 * android.hardware.Camera reports, one name per camera index.
 */
package org.webrtc;

import android.hardware.Camera;

/**
 * Names leave out the orientation part that WebRTC appends after the facing, so index() reads the
 * number that follows "Camera".
 */
public class Camera1Enumerator implements CameraEnumerator {
  private final boolean captureToTexture;

  public Camera1Enumerator(boolean captureToTexture) {
    this.captureToTexture = captureToTexture;
  }

  @Override
  public String[] getDeviceNames() {
    String[] names = new String[Camera.getNumberOfCameras()];
    for (int i = 0; i < names.length; i++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(i, info);
      names[i] = "Camera " + i + ", Facing "
          + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
    }
    return names;
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
  }

  static int index(String deviceName) {
    String[] parts = deviceName.split("[ ,]+");
    return Integer.parseInt(parts[1]);
  }

  private static int facing(String deviceName) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(index(deviceName), info);
    return info.facing;
  }
}
