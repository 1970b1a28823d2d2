/*
 * Stand-in for the Aliyun RTC SDK's engine event listener (part of the closed native RTC engine,
 * see AliRtcEngine): the engine calls it with the result of a join.
 */
package com.alivc.rtc;

public abstract class AliRtcEngineEventListener {
    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {
    }
}
