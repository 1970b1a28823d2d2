/*
 * Voip module holding the GSAudioTalk it was given. _unApplyAudioTalk closes the mic locally
 * before the "cancel" request is sent, so the mic is closed even if that request fails.
 */
package com.gensee.cloudsdk.voip;

import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;
import com.gensee.cloudsdk.core.mic.GSAudioTalk;
import com.gensee.cloudsdk.http.callback.BasicCallback;

/**
 * 语音/视频连麦
 */
public class GSVoipImpl extends BaseModule implements IGSVoipApi {

    private final GSAudioTalk audioTalk;

    public GSVoipImpl(ILiveDelegate delegate, GSAudioTalk audioTalk) {
        super(delegate);
        this.audioTalk = audioTalk;
    }

    /**
     * 撤回连麦申请并关闭麦克风
     */
    public void _unApplyAudioTalk(BasicCallback<Boolean> callback) {
        audioTalk.closeMic();
        delegate.getHttpApi().voipApplyWithType("cancel", callback);
    }
}
