/*
 * Stand-in for the customised WebRTC Camera1Session (org.webrtc, a native library): the
 * process-wide mirroring per camera facing and the aspect ratio that camera frames are cropped to.
 */
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

public class Camera1Session {
  private static final Map<Integer, Boolean> MIRROR = new HashMap<>();
  private static int aspectWidth;
  private static int aspectHeight;

  public static synchronized void setMirror(int facing, boolean enable) {
    MIRROR.put(facing, enable);
  }

  public static synchronized void setAspectRatio(int width, int height) {
    aspectWidth = width;
    aspectHeight = height;
  }

  /** The largest size of that aspect ratio inside width x height ({width, height} when none is set). */
  static synchronized int[] crop(int width, int height) {
    if (aspectWidth <= 0 || aspectHeight <= 0) return new int[] {width, height};
    if ((long) width * aspectHeight > (long) height * aspectWidth) {
      return new int[] {height * aspectWidth / aspectHeight, height};
    }
    return new int[] {width, width * aspectHeight / aspectWidth};
  }
}
