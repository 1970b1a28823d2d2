/*
 * Listener for audio talk events: applying for, opening, closing, rejection and failure (with a
 * YBAVStatus), switches for talk and video VoIP, VoIP user changes, and room-level mic control.
 */
package com.gensee.cloudsdk.callback;

import com.gensee.cloudsdk.core.mic.YBAVStatus;
import com.gensee.cloudsdk.voip.VoipEvent;

public interface GSAudioEvent {

    void onApplyingAudioTalk();

    void onOpenAudioTalk();

    void onBeginOpenAudioTalk();

    void onCloseAudioTalk();

    void onAudioTalkEnable(boolean isEnable);

    void onRejectAudioTalk();

    void onVideoVoipEnable(boolean isVoip);

    void onAudioTalkFailure(YBAVStatus error);

    void onVoipUserchange(VoipEvent voipEvent);

    void onLiveRoomMicDisable();
    void onMicMainControlStatus(boolean open);
}
