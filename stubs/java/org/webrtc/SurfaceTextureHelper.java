/*
 * Stand-in for WebRTC's SurfaceTextureHelper (org.webrtc, a native library): a handler thread
 * that hands the frames produced on it to one listening sink.
 */
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
  private final HandlerThread thread;
  private final Handler handler;
  private volatile VideoSink listener;

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  private SurfaceTextureHelper(String threadName) {
    thread = new HandlerThread(threadName);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public Handler getHandler() {
    return handler;
  }

  public void startListening(VideoSink listener) {
    this.listener = listener;
  }

  public void stopListening() {
    listener = null;
  }

  /** A frame drawn into the helper's texture reaches the listener on the helper's thread. */
  public void deliverFrame(VideoFrame frame) {
    handler.post(() -> {
      VideoSink sink = listener;
      if (sink != null) sink.onFrame(frame);
    });
  }

  public void dispose() {
    listener = null;
    thread.quitSafely();
  }
}
