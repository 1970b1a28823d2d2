/*
 * Finishes a video mute: on success it stops camera capture and then notifies the handler; on
 * failure it passes the error code as a string with the message.
 */
package com.calvovex.rtc.internal

import com.calvovex.owt.base.ActionCallback
import com.calvovex.owt.base.OwtError

/**
 * 发布后关闭本地视频的回调，关闭成功后停止摄像头采集
 */
class VideoMuteCallback(private val rtcClient: RtcClientImpl) : ActionCallback<Void> {
    override fun onSuccess(result: Void?) {
        rtcClient.stopCapture(VideoSourceType.CAMERA)
        rtcClient.mRtcEventHandler?.muteLocalVideoStreamSuccess()
    }

    override fun onFailure(error: OwtError) {
        rtcClient.mRtcEventHandler?.muteLocalVideoStreamFailed(error.errorCode.toString(), error.errorMessage)
    }
}
