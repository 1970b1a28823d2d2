/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK).
 * A chunk of recorded audio. */
package com.calvovex.owt.base;

public class AudioData {
  public byte[] mData;
  public int mLength;
}
