/*
 * Stand-in for the Aliyun player SDK's PlayerConfig (a closed native player): the settings its
 * callers set, read by the stand-in AliPlayer.
 */
package com.aliyun.player.nativeclass;

public class PlayerConfig {
    /** How often CurrentPosition is reported while playing. */
    public int mPositionTimerIntervalMs = 500;
    /** Kept for live sources; the stand-in plays every source as a list of segments. */
    public int mMaxDelayTime = 5000;
    /** Media buffered before prepared is reported. */
    public int mStartBufferDuration = 500;
    /** Media read ahead of the play position. */
    public int mHighBufferDuration = 3000;
    /** Connect and read timeout of each request. */
    public int mNetworkTimeout = 15000;
    /** Extra tries of a request that failed on the network. */
    public int mNetworkRetryCount = 2;
}
