/*
 * Forwards the result of a local-audio mute to the client's event handler, turning the OWT numeric
 * error code into a string. Nothing is reported while the handler is null.
 */
package com.calvovex.rtc.internal

import com.calvovex.owt.base.ActionCallback
import com.calvovex.owt.base.OwtError

/**
 * 发布后关闭本地音频的回调
 */
class AudioMuteCallback(private val rtcClient: RtcClientImpl) : ActionCallback<Void> {
    override fun onSuccess(result: Void?) {
        rtcClient.mRtcEventHandler?.muteLocalAudioStreamSuccess()
    }

    override fun onFailure(error: OwtError) {
        rtcClient.mRtcEventHandler?.muteLocalAudioStreamFailed(error.errorCode.toString(), error.errorMessage)
    }
}
