/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK). */
package com.calvovex.owt.base;

public class MediaCodecs {
  public enum AudioCodec { OPUS, PCMU }

  public enum VideoCodec { H264 }
}
