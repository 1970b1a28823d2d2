/*
 * Stand-in for the customised WebRTC Camera1Session (org.webrtc, a native library): keeps the
 * local preview's mirror setting per camera facing and the capture aspect ratio that the camera
 * sessions of this build read.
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

  public static synchronized boolean isMirror(int facing) {
    Boolean mirror = MIRROR.get(facing);
    return mirror != null && mirror;
  }

  public static synchronized void setAspectRatio(int width, int height) {
    aspectWidth = width;
    aspectHeight = height;
  }
}
