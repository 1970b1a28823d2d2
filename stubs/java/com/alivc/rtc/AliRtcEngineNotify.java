/*
 * Stand-in for the Aliyun RTC SDK's notify listener (part of the closed native RTC engine, see
 * AliRtcEngine): the engine calls it with what the other users of its channel do.
 */
package com.alivc.rtc;

public abstract class AliRtcEngineNotify {
    public void onRemoteTrackAvailableNotify(String uid, AliRtcEngine.AliRtcAudioTrack audioTrack, AliRtcEngine.AliRtcVideoTrack videoTrack) {
    }

    public void onRemoteUserOffLineNotify(String uid, AliRtcEngine.AliRtcUserOfflineReason reason) {
    }

    public void onUserAudioMuted(String uid, boolean isMute) {
    }

    public void onBye(int code) {
    }
}
