/*
 * Work bodies for RtcClientImpl, each calling one MtAdapterTools request and reporting success or
 * failure to the client's mRtcEventHandler. The report is skipped while the handler is null.
 * createRoomTask and joinRoomTask return suspend lambdas that run only when a CoroutineScope
 * launches them; the other functions run at once and block their caller. createRoomTask exchanges
 * a fresh access token first, while the kick-out, layout, poll-period and voice jobs reuse the
 * stored token.
 */
package com.calvovex.rtc.internal

import com.calvovex.rtc.bean.AppserverResponse
import com.calvovex.rtc.bean.PollPeriod
import com.calvovex.rtc.bean.UserStreamInfo
import com.calvovex.rtc.config.RoomConfig
import com.calvovex.rtm.bean.CCAccount
import com.meet.adapter.mtsdk.VoiceLayout
import kotlinx.coroutines.CoroutineScope

// RtcClientImpl 的后台任务：在 IO 线程请求会议服务，结果通过 mRtcEventHandler 回调。

internal fun createRoomTask(roomName: String, rtcClient: RtcClientImpl): suspend CoroutineScope.() -> Unit = {
    MtAdapterTools.get().authAccessToken()
    val response = MtAdapterTools.get().createRoom(roomName)
    if (response.isSuccess) {
        rtcClient.mRtcEventHandler?.onCreateRoomSuccess(response.resultInfo)
    } else {
        rtcClient.mRtcEventHandler?.onCreateRoomFailed(response.errorCode, response.errorMessage)
    }
}

/**
 * Builds the lambda without calling joinRoomBody; the join starts only when the scope runs it.
 */
internal fun joinRoomTask(roomConfig: RoomConfig, rtcClient: RtcClientImpl): suspend CoroutineScope.() -> Unit = {
    rtcClient.joinRoomBody(roomConfig)
}

internal fun loginJob(account: CCAccount, rtcClient: RtcClientImpl) {
    rtcClient.rtmClient.login(account)
}

internal fun kickOutParticipantJob(participantID: String, rtcClient: RtcClientImpl) {
    val response = MtAdapterTools.get().kickOutParticipant(participantID)
    if (response.isSuccess) {
        rtcClient.mRtcEventHandler?.onKickOutParticipantSuccess(participantID)
    } else {
        rtcClient.mRtcEventHandler?.onKickOutParticipantFailed(participantID, response.errorCode, response.errorMessage)
    }
}

internal fun changeRoomVideoLayoutJob(
    voiceLayout: VoiceLayout?,
    settleStream: Map<String, UserStreamInfo>?,
    rtcClient: RtcClientImpl
) {
    // With a null voiceLayout, the request re-sends RoomManager's current layout id.
    val response = MtAdapterTools.get().changeRoomVideoLayout(voiceLayout?.id ?: RoomManager.getInstance().layoutId)
    if (response.isSuccess) {
        rtcClient.mRtcEventHandler?.changeRoomVideoLayoutSuccess()
    } else {
        rtcClient.mRtcEventHandler?.changeRoomVideoLayoutFailed(response.errorCode, response.errorMessage)
    }
}

internal fun setMixStreamPollPeriodJob(period: PollPeriod, rtcClient: RtcClientImpl) {
    // Only the seconds go to the server; the whole period object is echoed to the handler.
    val response = MtAdapterTools.get().setMixStreamPollPeriod(period.seconds)
    if (response.isSuccess) {
        rtcClient.mRtcEventHandler?.onSetMixStreamPollPeriodSuccess(period)
    } else {
        rtcClient.mRtcEventHandler?.onSetMixStreamPollPeriodFailed(period, response.errorCode, response.errorMessage)
    }
}

/**
 * Declared as an extension on RtcClientImpl, so mRtcEventHandler is read from the receiver.
 */
internal fun RtcClientImpl.setVoiceActiveStatusBlock(active: Boolean) {
    val response = MtAdapterTools.get().setVoiceActiveStatus(active)
    if (response.isSuccess) {
        mRtcEventHandler?.setVoiceActiveStatusSuccess(active)
    } else {
        mRtcEventHandler?.setVoiceActiveStatusFailed(response.errorCode, response.errorMessage)
    }
}

/**
 * Property syntax calls getRoomInfo, so this blocks and, on 200, rewrites RoomManager through
 * saveRoom.
 */
internal fun fetchRoomInfo(): AppserverResponse<Boolean> = MtAdapterTools.get().roomInfo

/**
 * Calls getRoomStatus, which refreshes only the audio, record and layout state.
 */
internal fun fetchRoomStatus(): AppserverResponse<Boolean> = MtAdapterTools.get().roomStatus
