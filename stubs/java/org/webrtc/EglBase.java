/*
 * Stand-in for WebRTC's EglBase (org.webrtc, a native library): no EGL here, only the context
 * handle that renderers and capturers pass around.
 */
package org.webrtc;

public interface EglBase {
  interface Context {}

  Context getEglBaseContext();

  void release();

  static EglBase create() {
    return new EglBase() {
      private final Context context = new Context() {};

      @Override
      public Context getEglBaseContext() {
        return context;
      }

      @Override
      public void release() {}
    };
  }
}
