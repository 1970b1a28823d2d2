/* Stand-in for WebRTC's VideoCapturer (org.webrtc, a native library). */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
  void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

  void startCapture(int width, int height, int framerate);

  void stopCapture();

  void dispose();
}
