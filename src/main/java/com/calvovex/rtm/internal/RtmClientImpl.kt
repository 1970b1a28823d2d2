/*
 * Implements RtmClient on top of AdapterEngine. login stores the engine Session, and each call
 * that needs it returns early when none is held. The engine reports back through the
 * AdapterEngine.Listener overrides below, which convert results to bean types and pass them to
 * each registered handler; setting changes whose key has no matching enum are dropped. Received
 * group messages and history fetched by requestHistoryMessage are kept per id in localMessages,
 * which getRoomMessage pages through. Until setServer accepts a value, registerUser returns null
 * and login reports failure.
 */
package com.calvovex.rtm.internal

import android.content.Context
import com.calvovex.adapter.AdapterEngine
import com.calvovex.adapter.group.StUser
import com.calvovex.adapter.jnipack.jniclass.LoginUser
import com.calvovex.adapter.msgdefine.MsgStruct
import com.calvovex.adapter.roster.IRosterBase
import com.calvovex.rtm.NetManager
import com.calvovex.rtm.RtmClient
import com.calvovex.rtm.base.LogUtil
import com.calvovex.rtm.bean.CCAccount
import com.calvovex.rtm.bean.ChatRoomConfig
import com.calvovex.rtm.bean.GroupDetail
import com.calvovex.rtm.bean.GroupUserBaseInfo
import com.calvovex.rtm.bean.GroupUserDetail
import com.calvovex.rtm.bean.MessageStatus
import com.calvovex.rtm.bean.RoomOwnerChangeReason
import com.calvovex.rtm.bean.RoomPermission
import com.calvovex.rtm.bean.RoomUserPermission
import com.calvovex.rtm.bean.SessionType
import com.calvovex.rtm.bean.VisitorInfo
import com.calvovex.rtm.listeners.IRtmEventHandler
import com.calvovex.rtm.managers.LoginManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * RtmClient 的实现：通过消息引擎登录、收发群消息与聊天室命令，把引擎的通知转给注册的 IRtmEventHandler。
 * 群消息（含历史消息）保存在本地，按页读取。
 */
class RtmClientImpl(private val context: Context) : RtmClient, AdapterEngine.Listener {
    private val TAG = "RtmClientImpl"
    /**
     * The fan-out loops iterate a snapshot, so handlers can be added or cleared meanwhile without
     * ConcurrentModificationException; addIfAbsent keeps one entry per handler.
     */
    private val eventHandlers = CopyOnWriteArrayList<IRtmEventHandler>()
    /**
     * A plain HashMap, so every access goes through synchronized(localMessages), in
     * requestHistoryMessage, getRoomMessage and onGroupMessage.
     */
    private val localMessages = HashMap<String, MutableList<MsgStruct>>()
    private var server: String = ""

    /**
     * Volatile so that a session set or cleared by login or logout is seen by callbacks and
     * getters on other threads.
     */
    @Volatile
    private var session: AdapterEngine.Session? = null

    override fun setServer(server: String): Boolean {
        // host:port
        if (!server.matches(Regex("[^:/\\s]+:\\d+"))) {
            return false
        }
        this.server = server
        return true
    }

    override fun setCatchPath(context: Context, path: String): Boolean {
        val dir = File(path)
        // The engine keeps its messages in memory; the folder is only made ready.
        return dir.isDirectory || dir.mkdirs()
    }

    // The engine identifies a login by its session, not by the device.
    override fun setDeviceInfo(deviceID: String) {}

    override fun addEventHandler(eventHandler: IRtmEventHandler) {
        eventHandlers.addIfAbsent(eventHandler)
    }

    override fun registerUser(account: CCAccount): VisitorInfo? {
        if (server.isEmpty()) {
            LogUtil.e(TAG, "registerUser: server not set")
            return null
        }
        // The name and password pair returned by the engine becomes the VisitorInfo; no login
        // happens here.
        val (user, passwd) = AdapterEngine.register(account.loginName, account.password, account.customUser)
        return VisitorInfo(VisitorInfo.User(user, passwd))
    }

    override fun login(account: CCAccount) {
        if (server.isEmpty()) {
            // The failure goes to the handlers instead of being thrown, and the current session is
            // left as it was.
            eventHandlers.forEach { it.onLoginFailed("server not set") }
            return
        }
        // 再次登录时替换本客户端之前的登录
        session?.let { AdapterEngine.logout(it) }
        // This client is passed as the listener, so the engine's login result arrives in onLogin
        // or onLoginFailed below.
        session = AdapterEngine.login(account.loginName, account.password, account.appID, this)
    }

    override fun logout() {
        // Clearing the field before the engine call makes a repeated logout return at this line.
        val current = session ?: return
        session = null
        AdapterEngine.logout(current)
        LoginManager.getInstance().onLogout()
        eventHandlers.forEach { it.onLogouted() }
    }

    override fun destroy() {
        // logout runs first so that handlers still get onLogouted before they are removed.
        logout()
        eventHandlers.clear()
    }

    override fun getLoginUserInfo(): GroupUserBaseInfo? {
        // Null when not logged in, or when the session has no user yet.
        val user = session?.user() ?: return null
        return GroupUserBaseInfo().apply {
            uid = user.m_sUid
            cid = user.m_sCid
            name = user.m_sName
        }
    }

    override fun joinGroup(gid: String, gcid: String, passcode: String, nickName: String) {
        // The session ?: return inside the argument list leaves the method before the engine is
        // called when not logged in.
        AdapterEngine.joinGroup(session ?: return, gid, gcid, passcode, nickName)
    }

    override fun downloadSingleGroupDetail(gid: String, gcid: String) {
        AdapterEngine.downloadGroup(session ?: return, gid)
    }

    override fun getGroupDetail(gid: String, gcid: String): GroupDetail {
        val group = AdapterEngine.group(gid)
        val base = GroupDetail.GroupBaseInfo().apply {
            auth = group.settings["auth"] ?: 0
            cname = group.settings["cname"] ?: 0
            audio = group.settings["audio"] ?: 0
            video = group.settings["video"] ?: 0
            share = group.settings["share"] ?: 0
            speak = group.settings["speak"] ?: 0
            note = group.settings["note"] ?: 0
        }
        return GroupDetail(base, group.members.map { toDetail(it) })
    }

    /**
     * Copies an engine member field by field, so owner and member-setting callbacks carry the same
     * shape as getGroupDetail.
     */
    private fun toDetail(member: StUser) = GroupUserDetail().apply {
        uid = member.uid
        cid = member.cid
        name = member.name
        type = member.type
        sort = member.sort
        speak = member.speak
        note = member.note
        video = member.video
        audio = member.audio
        share = member.share
        avctl = member.avctl
    }

    override fun applyJoinGroupRespons(agree: Boolean, gid: String, gcid: String, uid: String, ucid: String) {
        AdapterEngine.answerApply(gid, uid, agree)
    }

    override fun inviteUserJoinMeet(gid: String, gcid: String, roomId: String, roomName: String, users: List<GroupUserBaseInfo>, isCancel: Boolean) {
        AdapterEngine.invite(gid, roomId, roomName, users.map { it.uid }, isCancel)
    }

    override fun setOwner(gid: String, gcid: String, uid: String, cid: String, role: String) {
        // A role of exactly CREATOR sends true to the engine; any other string sends false.
        AdapterEngine.setOwner(session ?: return, gid, uid, role == "CREATOR")
    }

    override fun modifyGroupSetting(gid: String, gcid: String, permission: RoomPermission, value: Int, actMode: Int) {
        // permission.type gives the engine key, so AUDIO sends audio.
        AdapterEngine.setGroupSetting(gid, permission.type, value, actMode)
    }

    override fun modifyUserSettingInGroup(gid: String, gcid: String, permission: RoomUserPermission, value: Int, users: List<GroupUserBaseInfo>) {
        // Users are reduced to their uids for the engine.
        AdapterEngine.setMemberSetting(gid, users.map { it.uid }, permission.type, value)
    }

    override fun sendTextMessage(sessionType: SessionType, content: String, gid: String, gcid: String, ext: String) {
        val current = session ?: return
        // The returned message is tagged with the session type's ordinal and reported as SENDING;
        // it is stored only later, in onGroupMessage.
        val message = AdapterEngine.sendGroupText(current, gid, gcid, content)
        message.nSesType = sessionType.ordinal
        eventHandlers.forEach { it.onMessageStatusChange(message.sMsgId, MessageStatus.SENDING) }
    }

    override fun requestHistoryMessage(gid: String, gcid: String, sessionType: SessionType) {
        val history = AdapterEngine.messages(gid, 0, Int.MAX_VALUE, 0)
        synchronized(localMessages) {
            val local = localMessages.getOrPut(gid) { ArrayList() }
            // Messages already held under gid are skipped by sMsgId, so repeating the request adds
            // no duplicates; the sort then puts the list in lTime order for paging.
            val known = local.map { it.sMsgId }.toSet()
            local.addAll(history.filter { it.sMsgId !in known })
            // sortBy is stable, so messages with equal lTime keep their stored order.
            local.sortBy { it.lTime }
        }
    }

    override fun getRoomMessage(sessionType: Int, gid: String, gcid: String, page: Int, count: Int, endTime: Long): List<MsgStruct> {
        synchronized(localMessages) {
            // Keeps messages strictly older than endTime (all when endTime is 0 or less), then
            // slices from the end. With 25 found and count 10, page 0 gives indexes 15..24, page 1
            // gives 5..14, page 2 gives 0..4 and page 3 gives an empty list.
            val found = localMessages[gid].orEmpty().filter { endTime <= 0 || it.lTime < endTime }
            val to = maxOf(0, found.size - page * count)
            // toList copies the slice so the caller does not hold a subList view of the stored
            // list.
            return found.subList(maxOf(0, to - count), to).toList()
        }
    }

    override fun getUnReadRoomMessageCount(sessionType: Int, gid: String, gcid: String): Long {
        val user = session?.user() ?: return 0
        return AdapterEngine.unreadCount(user.m_sUid, gid)
    }

    // A department's members are those of the engine's group with that id.
    override fun getDepartmentMember(id: String): List<IRosterBase>? = AdapterEngine.group(id).members.map {
        object : IRosterBase {
            override fun getId(): String = it.uid
            override fun getName(): String = it.name
        }
    }

    /**
     * Counts members by building the whole member list.
     */
    override fun getDepartentMemberNum(id: String, path: String): Int? = getDepartmentMember(id)?.size

    override fun joinChatRoom(roomConfig: ChatRoomConfig) {
        AdapterEngine.joinChatRoom(session ?: return, roomConfig.chatRoomID)
    }

    override fun sendMessageToChatRoom(chatRoomId: String, content: String) {
        // Plain text goes out under the message-to-all command with no headers.
        AdapterEngine.sendToChatRoom(session ?: return, chatRoomId, AdapterEngine.CMD_MESSAGE_TO_ALL, content, null)
    }

    override fun sendCommonMessageToChatRoom(type: Int, json: String, map: HashMap<String, String>) {
        // The room id comes from the room_id header; without it the engine receives an empty room
        // id.
        AdapterEngine.sendToChatRoom(session ?: return, map["room_id"] ?: "", type, json, map)
    }

    // ---------------------------------------引擎通知---------------------------------------//

    override fun onLogin(user: LoginUser) {
        // LoginManager records the user, and the keep-alive job is scheduled, before any handler
        // is told. Each handler then gets service connected, login success and connected, in that
        // order.
        LoginManager.getInstance().onLogin(user)
        NetManager.getInstance().startService(context)
        eventHandlers.forEach {
            it.onRtmServiceConnected()
            it.onLoginSuccess()
            it.onConnected()
        }
    }

    override fun onLoginFailed(errorCode: String) {
        eventHandlers.forEach { it.onLoginFailed(errorCode) }
    }

    override fun onGroupJoined(gid: String, user: StUser, agreed: Boolean) {
        eventHandlers.forEach { it.onApplyResponse(gid, user, agreed) }
    }

    override fun onGroupDetail(gid: String) {
        eventHandlers.forEach { it.onSingleGroupDetailDownloadSuccess(gid) }
    }

    override fun onGroupMessage(message: MsgStruct, own: Boolean) {
        synchronized(localMessages) {
            // Stored under the message's session id and appended without sorting; a later
            // requestHistoryMessage for the same id sorts the list again.
            localMessages.getOrPut(message.sSesId) { ArrayList() }.add(message)
        }
        // own marks the user's own message: it turns SUCCESS and goes to onSendMessage, while
        // other messages go to onReceiveMessage.
        if (own) {
            eventHandlers.forEach {
                it.onMessageStatusChange(message.sMsgId, MessageStatus.SUCCESS)
                it.onSendMessage(message)
            }
        } else {
            eventHandlers.forEach { it.onReceiveMessage(message) }
        }
    }

    override fun onInvite(gid: String, roomId: String, roomName: String, cancel: Boolean) {
        eventHandlers.forEach { it.onInvite(gid, roomId, roomName, cancel) }
    }

    override fun onOwnerChanged(gid: String, owner: StUser, regained: Boolean) {
        val reason = if (regained) RoomOwnerChangeReason.REGAINED else RoomOwnerChangeReason.ASSIGNED
        eventHandlers.forEach { it.onRoomOwnerChange(gid, toDetail(owner), reason) }
    }

    override fun onGroupSetting(gid: String, key: String, value: Int, actMode: Int) {
        // Keys with no matching RoomPermission, such as share or speak, are dropped before any
        // handler is called.
        val permission = RoomPermission.values().firstOrNull { it.type == key } ?: return
        eventHandlers.forEach { it.onRoomAttributeChange(gid, permission, value, actMode) }
    }

    override fun onMemberSetting(gid: String, member: StUser, key: String, value: Int) {
        // The same filter for member settings: a key such as type, which no RoomUserPermission
        // carries, is dropped.
        val permission = RoomUserPermission.values().firstOrNull { it.type == key } ?: return
        eventHandlers.forEach { it.onRoomUserAttributeChange(gid, toDetail(member), permission, value) }
    }

    override fun onChatRoomMessage(cmd: Int, body: String, headers: HashMap<String, String>) {
        eventHandlers.forEach {
            // The command code picks the callback for each handler, and unlisted codes fall to
            // onReceiveChatRoomMessage with cmd, so new commands still reach listeners.
            when (cmd) {
                AdapterEngine.CMD_USER_JOINED -> it.onUserJoined(body, headers)
                AdapterEngine.CMD_CHAT_ROOM_JOINED -> it.onChatRoomJoinSuccess(body, headers)
                7105 -> it.onReceiveChatMessageToRole(body, headers)
                7107 -> it.onChatRoomBroadcast(body, headers)
                7109 -> it.onReceiveMessageException(body, headers)
                7111 -> it.onReceiveVerifyChatMessage(body, headers)
                7113 -> it.onReceiveVerifyChatMessageCallback(body, headers)
                7115 -> it.onReceiveDeleteChatMessage(body, headers)
                AdapterEngine.CMD_MESSAGE_TO_ALL -> it.onReceiveMessageToAll(body, headers)
                7119 -> it.onReceiveDeleteChatMessageToReceiver(body, headers)
                7125 -> it.onReceiveMessageToSomeone(body, headers)
                7127 -> it.onReceiveMessageToRole(body, headers)
                7131 -> it.onUserListChanged(body, headers)
                else -> it.onReceiveChatRoomMessage(cmd, body, headers)
            }
        }
    }
}
