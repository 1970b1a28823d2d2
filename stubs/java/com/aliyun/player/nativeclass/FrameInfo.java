/*
 * Stand-in for the Aliyun player SDK's FrameInfo (a closed native player): one audio frame handed
 * to the render frame callback, PCM interleaved in one plane.
 */
package com.aliyun.player.nativeclass;

public class FrameInfo {
    /** Microseconds. */
    public long pts;
    public byte[][] audioData;
    /** Index in u8, s16, s32, flt, dbl. */
    public int audioFormat;
    /** Per channel. */
    public int samples;
    public int channels;
    public int sampleRate;
}
