/*
 * Finishes the conference join for RtcClientImpl and drives its reconnect counter: success resets
 * the counter and republishes and resubscribes when the join came from a reconnect, while failure
 * retries if attempts remain and otherwise reports to the event handler.
 */
package com.calvovex.rtc.internal

import com.calvovex.owt.base.ActionCallback
import com.calvovex.owt.base.OwtError
import com.calvovex.owt.conference.ConferenceInfo

/**
 * 加入房间回调
 */
class JoinRoomCallback(private val rtcClient: RtcClientImpl) : ActionCallback<ConferenceInfo> {
    override fun onSuccess(result: ConferenceInfo?) {
        // 加入房间处理逻辑
        rtcClient.joinRoomSuccess(result)
        // 重连后的恢复逻辑
        if (rtcClient.mCurrentReconnectCount != 0) {
            rtcClient.mCurrentReconnectCount = 0
            rtcClient.rePubSubWhenReconnected()
        }
    }
    /**
     * A failure with count 0 is reported at once; with a max of 3, counts 1 and 2 retry and count
     * 3 reports.
     */
    override fun onFailure(error: OwtError?) {
        if (rtcClient.mCurrentReconnectCount !=0
            && rtcClient.mCurrentReconnectCount < rtcClient.mMaxReconnectCount) {
            // 加入房间连接重连
            rtcClient.reconnectServer()
        } else {
            rtcClient.mRtcEventHandler?.onJoinRoomFailed(
                error!!.errorCode.toString(),
                error.errorMessage
            )
        }
    }
}
