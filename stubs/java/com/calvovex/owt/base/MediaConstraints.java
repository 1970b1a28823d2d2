/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK). */
package com.calvovex.owt.base;

public class MediaConstraints {
  public enum TrackKind { AUDIO, VIDEO }

  public static class AudioTrackConstraints {}
}
