/*
 * Runs the join sequence for RtcClientImpl, and the app server's joinRoom answer decides the path.
 * On code 200 the client initializes, joins the RTM group, loads the group details and history,
 * then joins the conference with JoinRoomCallback handling the result. Duplicate-join codes 1200
 * and 1303 are reported as 1301, and other failures retry or report under the same counter rule
 * the callback uses.
 */
package com.calvovex.rtc.internal

import com.calvovex.rtc.config.RoomConfig
import com.calvovex.rtm.bean.SessionType

// RtcClientImpl 的内部扩展：加入房间主体逻辑。

internal fun RtcClientImpl.joinRoomBody(roomConfig: RoomConfig) {
    // 认证访问token
    MtAdapterTools.get().authAccessToken()
    // Takes the first three parts of the join result; the fourth is discarded.
    val (code, message, errorCode, _) = MtAdapterTools.get()
        .joinRoom(roomConfig.roomID, roomConfig.forceJoin)
    if (code == 200) {
        initialize()
        // 加入群组
        rtmClient.joinGroup(
            RoomManager.getInstance().groupId,
            RoomManager.getInstance().groupCid,
            roomConfig.passcode,
            roomConfig.nickName
        )
        // 下载单个群组详情
        rtmClient.downloadSingleGroupDetail(
            RoomManager.getInstance().groupId,
            RoomManager.getInstance().groupCid
        )
        // 请求历史消息
        rtmClient.requestHistoryMessage(
            RoomManager.getInstance().groupId,
            RoomManager.getInstance().groupCid,
            SessionType.GROUP
        )
        // 连接rtc并加入房间
        mConferenceClient.join(
            MtAdapterTools.get().roomToken, JoinRoomCallback(this)
        )
    } else if (errorCode == "1200" || errorCode == "1303") {
        // 加入房间重复_重复加入房间
        mRtcEventHandler?.onJoinRoomFailed("1301", message)
    } else {
        // 加入房间重连处理_失败重连
        if (mCurrentReconnectCount != 0
            && mCurrentReconnectCount < mMaxReconnectCount) {
            // 加入房间连接重连
            reconnectServer()
        } else {
            mRtcEventHandler?.onJoinRoomFailed(errorCode, message)
        }
    }
}
