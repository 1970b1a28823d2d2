/*
 * Stand-in for WebRTC's ScreenCapturerAndroid (org.webrtc, a native library): takes the media
 * projection granted by the consent result, and while capturing draws frames of the capture size
 * into its SurfaceTextureHelper, which hands them back to this capturer and on to the observer.
 * OwtMediaProjectionCapturer reaches the private fields and methods by name.
 */
package org.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.SystemClock;

/**
 * No screen content is drawn: there is no VirtualDisplay from the media projection, only a
 * runnable that posts size-only frames on the helper's thread.
 */
public class ScreenCapturerAndroid implements VideoCapturer, VideoSink {
  /**
   * 66 ms gives about 15 frames a second. WebRTC's class has no such timer; its rate follows the
   * redraws of the virtual display.
   */
  private static final long FRAME_INTERVAL_MS = 66;

  private final Intent mediaProjectionPermissionResultData;
  private final MediaProjection.Callback mediaProjectionCallback;
  private int width;
  private int height;
  private SurfaceTextureHelper surfaceTextureHelper;
  private CapturerObserver capturerObserver;
  private Context applicationContext;
  private MediaProjection mediaProjection;
  private boolean isDisposed;
  private volatile boolean displayRunning;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  private void checkNotDisposed() {
    if (isDisposed) throw new RuntimeException("capturer is disposed.");
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    checkNotDisposed();
    if (capturerObserver == null) throw new RuntimeException("capturerObserver not set.");
    this.capturerObserver = capturerObserver;
    if (surfaceTextureHelper == null) throw new RuntimeException("surfaceTextureHelper not set.");
    this.surfaceTextureHelper = surfaceTextureHelper;
    this.applicationContext = applicationContext;
  }

  @Override
  public synchronized void startCapture(int width, int height, int ignoredFramerate) {
    checkNotDisposed();
    this.width = width;
    this.height = height;
    MediaProjectionManager manager = (MediaProjectionManager) applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    mediaProjection = manager.getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData);
    mediaProjection.registerCallback(mediaProjectionCallback, surfaceTextureHelper.getHandler());
    createVirtualDisplay();
    capturerObserver.onCapturerStarted(true);
    surfaceTextureHelper.startListening(this);
  }

  /** The virtual display draws a frame of the capture size into the helper every interval. */
  private void createVirtualDisplay() {
    displayRunning = true;
    surfaceTextureHelper.getHandler().post(new Runnable() {
      @Override
      public void run() {
        if (!displayRunning) return;
        surfaceTextureHelper.deliverFrame(new VideoFrame(width, height, 0, SystemClock.elapsedRealtimeNanos()));
        surfaceTextureHelper.getHandler().postDelayed(this, FRAME_INTERVAL_MS);
      }
    });
  }

  @Override
  public synchronized void stopCapture() {
    checkNotDisposed();
    // WebRTC's stopCapture also releases the virtual display on the helper's thread. Here,
    // clearing the flag only stops the repeating runnable at its next run.
    displayRunning = false;
    if (surfaceTextureHelper != null) surfaceTextureHelper.stopListening();
    if (capturerObserver != null) capturerObserver.onCapturerStopped();
    if (mediaProjection != null) {
      mediaProjection.unregisterCallback(mediaProjectionCallback);
      mediaProjection.stop();
      mediaProjection = null;
    }
  }

  @Override
  public synchronized void dispose() {
    isDisposed = true;
  }

  @Override
  public void onFrame(VideoFrame frame) {
    capturerObserver.onFrameCaptured(frame);
  }
}
