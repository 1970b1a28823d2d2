/*
 * Stand-in for WebRTC's Camera1Capturer (org.webrtc, a native library): opens the named camera
 * through android.hardware.Camera and hands every preview frame the camera delivers to the
 * capturer observer, cropped to Camera1Session's aspect ratio.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;

/**
 * The camera opens on the calling thread, and captureToTexture, the SurfaceTextureHelper and the
 * context are ignored. WebRTC's class opens the camera on the helper's thread and, with
 * captureToTexture, delivers frames as textures.
 */
public class Camera1Capturer implements CameraVideoCapturer {
  private final CameraEventsHandler eventsHandler;
  private String deviceName;
  private CapturerObserver capturerObserver;
  private Camera camera;
  private int width;
  private int height;
  private int framerate;
  private boolean disposed;

  public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
    this.deviceName = cameraName;
    this.eventsHandler = eventsHandler;
  }

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
    this.capturerObserver = capturerObserver;
  }

  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    if (disposed) throw new IllegalStateException("capturer is disposed");
    this.width = width;
    this.height = height;
    this.framerate = framerate;
    openCamera();
  }

  private void openCamera() {
    int index = Camera1Enumerator.index(deviceName);
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(index, info);
    int orientation = info.orientation;
    try {
      camera = Camera.open(index);
    } catch (RuntimeException e) {
      if (eventsHandler != null) eventsHandler.onCameraError(e.getMessage());
      if (capturerObserver != null) capturerObserver.onCapturerStarted(false);
      return;
    }
    camera.setPreviewCallback((data, cam) -> {
      CapturerObserver observer = capturerObserver;
      if (observer != null) {
        int[] size = Camera1Session.crop(width, height);
        // The preview bytes in data are dropped, so a frame carries only size, rotation and time,
        // where WebRTC delivers the NV21 buffer.
        observer.onFrameCaptured(new VideoFrame(size[0], size[1], orientation, SystemClock.elapsedRealtimeNanos()));
      }
    });
    camera.startPreview();
    if (capturerObserver != null) capturerObserver.onCapturerStarted(true);
  }

  @Override
  public synchronized void stopCapture() {
    if (camera == null) return;
    camera.setPreviewCallback(null);
    camera.stopPreview();
    camera.release();
    camera = null;
    if (capturerObserver != null) capturerObserver.onCapturerStopped();
  }

  @Override
  public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
    int count = Camera.getNumberOfCameras();
    if (count < 2) {
      if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError("No camera to switch to.");
      return;
    }
    boolean capturing = camera != null;
    if (capturing) stopCapture();
    Camera1Enumerator enumerator = new Camera1Enumerator(false);
    String[] names = enumerator.getDeviceNames();
    deviceName = names[(Camera1Enumerator.index(deviceName) + 1) % count];
    if (capturing) openCamera();
    if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
  }

  @Override
  public synchronized void dispose() {
    stopCapture();
    disposed = true;
  }
}
