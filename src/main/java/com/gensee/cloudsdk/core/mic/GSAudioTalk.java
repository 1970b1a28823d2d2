/*
 * Tracks whether the local mic is open for a voice talk and keeps its token. A request is agreed
 * with agreeLianMai, the mic is opened with openMic, and it is ended by closeMic or refused by
 * rejectMic. Each step notifies the audio event, and only openMic and closeMic touch the RTC
 * client's local audio.
 */
package com.gensee.cloudsdk.core.mic;

import com.gensee.cloudsdk.callback.GSAudioEvent;
import com.gensee.cloudsdk.util.GSLog;

/**
 * 语音连麦：主讲人同意或拒绝申请后打开/关闭本地音频，并通知 GSAudioEvent
 */
public class GSAudioTalk {
    private static final String TAG = "GSAudioTalk";

    private IGSAudioTalk igsAudioTalk;
    private GSAudioEvent audioEvent;
    private String voipToken;
    private boolean isMicOpen;

    public void setIgsAudioTalk(IGSAudioTalk igsAudioTalk) {
        this.igsAudioTalk = igsAudioTalk;
    }

    public void setAudioEvent(GSAudioEvent audioEvent) {
        this.audioEvent = audioEvent;
    }

    public GSAudioEvent getAudioEvent() {
        return audioEvent;
    }

    /**
     * 主讲人同意连麦，保存连麦 token，开始打开麦克风
     */
    public void agreeLianMai(String token) {
        GSLog.d(TAG, "agreeLianMai token=" + token);
        voipToken = token;
        if (audioEvent != null) {
            audioEvent.onBeginOpenAudioTalk();
        }
    }

    /**
     * A reply without a token keeps the one stored by agreeLianMai. Without a login response the
     * open fails with NotJoin, and isMicOpen is left as it was.
     */
    public void openMic(VoipReplyMsg msg) {
        if (msg != null && msg.getToken() != null) {
            voipToken = msg.getToken();
        }
        if (igsAudioTalk == null || igsAudioTalk.loginResponseData() == null) {
            if (audioEvent != null) {
                audioEvent.onAudioTalkFailure(YBAVStatus.YBAVStatus_NotJoin);
            }
            return;
        }
        igsAudioTalk.ysRtcClient().unmuteLocalAudioStream();
        isMicOpen = true;
        GSLog.d(TAG, "openMic token=" + voipToken);
        if (audioEvent != null) {
            audioEvent.onOpenAudioTalk();
        }
    }

    /**
     * Refusing only drops the token; a mic that is already open stays open, and isMicOpen is
     * unchanged.
     */
    public void rejectMic() {
        GSLog.d(TAG, "rejectMic");
        voipToken = null;
        if (audioEvent != null) {
            audioEvent.onRejectAudioTalk();
        }
    }

    /**
     * Closing an unopened mic changes nothing and notifies no one.
     */
    public void closeMic() {
        GSLog.d(TAG, "closeMic isMicOpen=" + isMicOpen);
        if (!isMicOpen) {
            return;
        }
        isMicOpen = false;
        voipToken = null;
        if (igsAudioTalk != null) {
            igsAudioTalk.ysRtcClient().muteLocalAudioStream();
        }
        if (audioEvent != null) {
            audioEvent.onCloseAudioTalk();
        }
    }
}
