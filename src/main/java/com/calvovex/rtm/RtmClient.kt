/*
 * Declares the messaging client contract. createRtm runs the one-time IMSdkHelper setup first and
 * then builds an RtmClientImpl on the application context. Callers set a server, add event
 * handlers and log in. Most operations return nothing and report their outcome through
 * IRtmEventHandler callbacks, while getters such as getGroupDetail, getRoomMessage and
 * getUnReadRoomMessageCount answer directly.
 */
package com.calvovex.rtm

import android.content.Context
import com.calvovex.adapter.msgdefine.MsgStruct
import com.calvovex.adapter.roster.IRosterBase
import com.calvovex.rtm.bean.CCAccount
import com.calvovex.rtm.bean.ChatRoomConfig
import com.calvovex.rtm.bean.GroupDetail
import com.calvovex.rtm.bean.GroupUserBaseInfo
import com.calvovex.rtm.bean.RoomPermission
import com.calvovex.rtm.bean.RoomUserPermission
import com.calvovex.rtm.bean.SessionType
import com.calvovex.rtm.bean.VisitorInfo
import com.calvovex.rtm.internal.IMSdkHelper
import com.calvovex.rtm.internal.RtmClientImpl
import com.calvovex.rtm.listeners.IRtmEventHandler

/**
 * 即时消息客户端：账号登录、群组与群消息、聊天室。结果通过 IRtmEventHandler 回调。
 */
interface RtmClient {

    companion object {
        fun createRtm(context: Context): RtmClient {
            IMSdkHelper.init(context)
            return RtmClientImpl(context.applicationContext)
        }
    }

    /**
     * Expects host:port; anything else returns false and keeps the previous server.
     */
    fun setServer(server: String): Boolean

    /**
     * True when the directory exists or could be created.
     */
    fun setCatchPath(context: Context, path: String): Boolean

    fun setDeviceInfo(deviceID: String)

    fun addEventHandler(eventHandler: IRtmEventHandler)

    /**
     * Returns null when no server has been set.
     */
    fun registerUser(account: CCAccount): VisitorInfo?

    fun login(account: CCAccount)

    fun logout()

    fun destroy()

    /**
     * Null while no session with a user is held.
     */
    fun getLoginUserInfo(): GroupUserBaseInfo?

    fun joinGroup(gid: String, gcid: String, passcode: String, nickName: String = "")

    fun downloadSingleGroupDetail(gid: String, gcid: String)

    /**
     * Answers from the engine's group data for gid, without a network request.
     */
    fun getGroupDetail(gid: String, gcid: String): GroupDetail

    fun applyJoinGroupRespons(agree: Boolean, gid: String, gcid: String, uid: String, ucid: String)

    fun inviteUserJoinMeet(gid: String, gcid: String, roomId: String, roomName: String, users: List<GroupUserBaseInfo>, isCancel: Boolean)

    fun setOwner(gid: String, gcid: String, uid: String, cid: String, role: String)

    fun modifyGroupSetting(gid: String, gcid: String, permission: RoomPermission, value: Int, actMode: Int)

    fun modifyUserSettingInGroup(gid: String, gcid: String, permission: RoomUserPermission, value: Int, users: List<GroupUserBaseInfo>)

    fun sendTextMessage(sessionType: SessionType, content: String, gid: String, gcid: String, ext: String)

    fun requestHistoryMessage(gid: String, gcid: String, sessionType: SessionType)

    /**
     * Reads only locally stored messages; endTime of 0 or less means no time limit, and page 0 is
     * the newest slice.
     */
    fun getRoomMessage(sessionType: Int, gid: String, gcid: String, page: Int, count: Int, endTime: Long): List<MsgStruct>

    /**
     * Returns 0 when not logged in.
     */
    fun getUnReadRoomMessageCount(sessionType: Int, gid: String, gcid: String): Long

    fun getDepartmentMember(id: String): List<IRosterBase>?

    fun getDepartentMemberNum(id: String, path: String): Int?

    fun joinChatRoom(roomConfig: ChatRoomConfig)

    fun sendMessageToChatRoom(chatRoomId: String, content: String)

    /**
     * type is sent as the chat-room command code and map goes along as the message headers.
     */
    fun sendCommonMessageToChatRoom(type: Int, json: String, map: HashMap<String, String>)
}
