/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK). */
package com.calvovex.owt.base;

public class VideoCodecParameters {
  public final MediaCodecs.VideoCodec name;

  public VideoCodecParameters(MediaCodecs.VideoCodec name) {
    this.name = name;
  }
}
