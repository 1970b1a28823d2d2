/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK). */
package com.calvovex.owt.base;

public class AudioCodecParameters {
  public final MediaCodecs.AudioCodec name;

  public AudioCodecParameters(MediaCodecs.AudioCodec name) {
    this.name = name;
  }
}
