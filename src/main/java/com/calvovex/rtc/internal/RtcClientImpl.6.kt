package com.calvovex.rtc.internal

import android.text.TextUtils
import android.util.Log
import com.meet.adapter.mtsdk.VoiceLayout
import com.calvovex.adapter.jnipack.jniclass.ItemInfo
import com.calvovex.adapter.msgdefine.MsgStruct
import com.calvovex.adapter.roster.IRosterBase
import com.calvovex.owt.base.LocalStream
import com.calvovex.owt.base.VideoCapturer
import com.calvovex.owt.utils.OwtVideoCapturer
import com.calvovex.rtc.RtcClient
import com.calvovex.rtc.bean.PollPeriod
import com.calvovex.rtc.bean.UserStreamInfo
import com.calvovex.rtc.callback.IRtcEventHandler
import com.calvovex.rtm.RtmClient
import com.calvovex.rtm.bean.CCAccount
import com.calvovex.rtm.bean.GroupUserBaseInfo
import com.calvovex.rtm.bean.RoomPermission
import com.calvovex.rtm.bean.RoomUserPermission
import com.calvovex.rtm.bean.SessionType
import com.calvovex.rtm.bean.VisitorInfo
import com.calvovex.rtm.listeners.IRtmEventHandler
import com.calvovex.rtm.managers.LoginManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer
import org.webrtc.audio.LegacyAudioDeviceModule

/**
 * Every request is checked here first (login, joined room, arguments, control right). A failure
 * goes to mRtcEventHandler as a code and message instead of throwing. With no handler set, a
 * rejected call is dropped without any signal.
 */
class RtcClientImpl : RtcClient, IRtmEventHandler, LegacyAudioDeviceModule.SamplesReadyCallback {
    // sdk外部处理上层消息的接口
    private var mRtcEventHandler: IRtcEventHandler? = null
    /**
     * Any method that launches a job throws UninitializedPropertyAccessException if this is used
     * before the scope is assigned. The same applies to rtmClient for methods that call it.
     */
    private lateinit var coroutineScope: CoroutineScope
    private lateinit var rtmClient: RtmClient

    private var videoCapturer: OwtVideoCapturer? = null

    private var mLocalStream: LocalStream? = null
    private var screenCapturer: VideoCapturer? = null
    private lateinit var TAG: String

    override fun regainHost() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                onRegainHostFailed("40001", "Not logged in")
            }
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onRegainHostFailed("50001", "Not joined room")
            }

            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onRegainHostFailed("50001", "Not joined room")
            }
            return
        }
        // The request is refused when the initiator recorded for the room equals the uid of the
        // last logged-in user. Otherwise the server is asked to make that user owner with the
        // "CREATOR" role.
        if (TextUtils.equals(
                RoomManager.getInstance().initiator,
                LoginManager.getInstance().lastLogedUser.m_sUid
            )
        ) {
            mRtcEventHandler?.apply {
                onRegainHostFailed("40007", "Permission denied")
            }
            return
        }
        rtmClient.setOwner(
            RoomManager.getInstance().groupId,
            RoomManager.getInstance().groupCid,
            LoginManager.getInstance().lastLogedUser.m_sCid,
            LoginManager.getInstance().lastLogedUser.m_sUid,
            "CREATOR"
        )
    }

    override fun setParticipantPower(
        user: List<GroupUserBaseInfo>,
        type: RoomUserPermission,
        value: Int
    ) {
        // Checks run in a fixed order: login (40001), joined room (50001), empty list (10001),
        // control (40007). Only the first failing check is reported.
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                onSetParticipantPowerFailed(user, "40001", "Not logged in")
            }
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onSetParticipantPowerFailed(user, "50001", "Not joined room")
            }
            return
        }
        // An empty target list is rejected before the control check, so a user without control
        // still gets 10001 here.
        if (user.isEmpty()) {
            mRtcEventHandler?.apply {
                onSetParticipantPowerFailed(user, "10001", "非法参数targetUserList is empty")
            }
            return
        }
        if (!haveControl()) {
            mRtcEventHandler?.apply {
                onSetParticipantPowerFailed(user, "40007", "Permission denied")
            }
            return
        }
        rtmClient.modifyUserSettingInGroup(
            RoomManager.getInstance().groupId,
            RoomManager.getInstance().groupCid,
            type,
            value,
            user
        )
    }

    override fun sendTextMessage(content: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                onSendTextMessageFailed("40001", "Not logged in")
            }
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onSendTextMessageFailed("50001", "Not joined room")
            }
            return
        }
        // An empty or null-equivalent content is rejected with 40006 before anything reaches
        // rtmClient.
        if (TextUtils.isEmpty(content)) {
            mRtcEventHandler?.apply {
                onSendTextMessageFailed("40006", "send content is empty.")
            }
            return
        }
        Log.d(TAG, "sendTextMessage: content")
        rtmClient.sendTextMessage(
            SessionType.GROUP,
            content,
            RoomManager.getInstance().groupId,
            RoomManager.getInstance().groupCid,
            ""
        )
    }

    override fun kickOutParticipant(participantID: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                onKickOutParticipantFailed(
                    participantID,
                    "40001",
                    "Not logged in"
                )
            }
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onKickOutParticipantFailed(participantID, "50001", "Not joined room")
            }
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onKickOutParticipantFailed(participantID, "50001", "Not joined room")
            }
            return
        }
        if (TextUtils.isEmpty(participantID)) {
            mRtcEventHandler?.apply {
                onKickOutParticipantFailed(participantID, "10001", "非法参数participantID is $participantID")
            }
            return
        }
        // Validation runs on the caller's thread. The kick-out itself runs on Dispatchers.IO, so
        // its outcome arrives later and not from this call.
        coroutineScope.launch(Dispatchers.IO) {
            kickOutParticipantJob(participantID, this@RtcClientImpl)
        }
    }

    override fun setRoomAttr(type: RoomPermission, value: Int, actMode: Int) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                onSetRoomAttrFailed(
                    type,
                    value,
                    "40001",
                    "Not logged in"
                )
            }
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onSetRoomAttrFailed(type, value, "50001", "Not joined room")
            }
            return
        }
        if (!haveControl()) {
            mRtcEventHandler?.apply {
                onSetRoomAttrFailed(type, value, "40007", "Permission denied")
            }
            return
        }
        // Same as kick-out: permission is decided synchronously, and the group setting change runs
        // on Dispatchers.IO.
        coroutineScope.launch(Dispatchers.IO) {
            rtmClient.modifyGroupSetting(
                RoomManager.getInstance().groupId,
                RoomManager.getInstance().groupCid,
                type,
                value,
                actMode
            )
        }
    }

    override fun applyJoinGroupResponse(agree: Boolean, uid: String, ucid: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                applyJoinGroupResponseFailed("40001", "Not logged in")
            }
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                applyJoinGroupResponseFailed("50001", "Not joined room")
            }
            return
        }
        // Only login, room and control are checked. uid and ucid are passed through unvalidated.
        if (!haveControl()) {
            mRtcEventHandler?.apply {
                applyJoinGroupResponseFailed("40007", "Permission denied")
            }
            return
        }
        rtmClient.applyJoinGroupRespons(
            agree, RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid,
            uid, ucid
        )
    }

    /**
     * Cancelling the scope first keeps jobs launched by login, kickOutParticipant, setRoomAttr and
     * the layout or poll-period calls from starting while leaveRoom and rtmClient.destroy tear
     * down.
     */
    fun destroy() {
        coroutineScope.cancel()
        leaveRoom()
        rtmClient.destroy()
    }

    override fun attachLocal(renderer: SurfaceViewRenderer) {
        // Reports 40003 when there is no local stream. The attach below then does nothing because
        // of the safe call.
        if (mLocalStream == null) {
            mRtcEventHandler?.apply {
                attachLocalFailed("40003", "not found surefire stream")
            }
        }
        mLocalStream?.attach(renderer)
    }

    override fun getRoomMessage(
        page: Int,
        count: Int,
        endTime: Long
    ): List<MsgStruct> {
        // SessionType.GROUP is passed by ordinal. Reordering that enum changes the integer sent
        // without any compile error. Neither method checks login or room, so an empty groupId or
        // groupCid goes straight through.
        return rtmClient.getRoomMessage(
            SessionType.GROUP.ordinal,
            RoomManager.getInstance().groupId,
            RoomManager.getInstance().groupCid,
            page,
            count,
            endTime
        )
    }

    override fun getUnReadRoomMessageCount(): Long {
        return rtmClient.getUnReadRoomMessageCount(
            SessionType.GROUP.ordinal,
            RoomManager.getInstance().groupId,
            RoomManager.getInstance().groupCid
        )
    }

    override fun changeRoomVideoLayout(
        voiceLayout: VoiceLayout?,
        settleStream: Map<String, UserStreamInfo>?
    ) {
        // This job uses the scope's own dispatcher, not Dispatchers.IO. No login or room check
        // happens here.
        coroutineScope.launch {
            changeRoomVideoLayoutJob(voiceLayout, settleStream, this@RtcClientImpl)
        }
    }

    override fun startCapture(type: VideoSourceType) {
        // A null capturer of either type makes this a no-op. The capture restarts with the
        // capturer's own width, height and fps. Other source types are ignored.
        when (type) {
            VideoSourceType.CAMERA -> {
                videoCapturer?.apply {
                    startCapture(
                        videoCapturer?.width!!,
                        videoCapturer?.height!!,
                        videoCapturer?.fps!!
                    )
                }
            }
            VideoSourceType.SCREEN_CAST -> {
                screenCapturer?.apply {
                    startCapture(
                        screenCapturer?.width!!,
                        screenCapturer?.height!!,
                        screenCapturer?.fps!!
                    )
                }
            }
            else -> {
            }
        }
    }

    override fun stopCapture(type: VideoSourceType) {
        when (type) {
            VideoSourceType.CAMERA -> {
                videoCapturer?.apply {
                    stopCapture()
                }
            }
            VideoSourceType.SCREEN_CAST -> {
                screenCapturer?.apply {
                    stopCapture()
                }
            }
            else -> {
            }
        }
    }

    override fun setMixStreamPollPeriod(period: PollPeriod) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                onSetMixStreamPollPeriodFailed(
                    period,
                    "40001",
                    "Not logged in"
                )
            }
            return
        }

        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onSetMixStreamPollPeriodFailed(
                    period,
                    "50001",
                    "Not joined room"
                )
            }
            return
        }
        // Changing the mix-stream poll period needs control of the room, like the other room-wide
        // settings.
        if (!haveControl()) {
            mRtcEventHandler?.apply {
                onSetMixStreamPollPeriodFailed(
                    period,
                    "40007",
                    "Permission denied"
                )
            }
            return
        }

        coroutineScope.launch {
            setMixStreamPollPeriodJob(period, this@RtcClientImpl)
        }
    }

    override fun getDepartmentData(id: String): List<IRosterBase>? {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                getDepartmentDataFailed(id, "40001", "Not logged in")
            }
            return null
        }
        return rtmClient.getDepartmentMember(id)
    }

    override fun getDepartmentNumber(id: String, path: String): Int? {
        // Login failure is reported through getDepartmentDataFailed, the same callback
        // getDepartmentData uses. The callback alone doesn't show which call failed. Both methods
        // return null in that case.
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                getDepartmentDataFailed(id, "40001", "Not logged in")
            }
            return null
        }
        return rtmClient.getDepartentMemberNum(id, path)
    }

    private fun getItemInfo(): ItemInfo {
        return ItemInfo().apply {
            // The owner kind is also passed as an enum ordinal, so the order of EM_ITEMOWNER must
            // stay stable.
            emw = ItemInfo.EM_ITEMOWNER.EIW_GROUP.ordinal
            sCid = RoomManager.getInstance().groupCid
            sId = RoomManager.getInstance().groupId
        }
    }

    // ---------------------------------------回调区域---------------------------------------//

    override fun onRtmServiceConnected() {
        mRtcEventHandler?.onRtmServiceConnected()
    }

    override fun onRtmServiceDisConnected() {
        mRtcEventHandler?.onRtmServiceDisConnected()
    }

    override fun onLoginSuccess() {
        mRtcEventHandler?.onLoginSuccess()
    }

    override fun onLoginFailed(errorCode: String) {
        mRtcEventHandler?.onLoginFailed(errorCode)
    }

    override fun onKickedOut() {
        mRtcEventHandler?.onKickedOut()
    }

    /**
     * The RTM logout event is forwarded to the handler's logout().
     */
    override fun onLogouted() {
        mRtcEventHandler?.logout()
    }

    override fun login(account: CCAccount) {
        coroutineScope.launch {
            loginJob(account, this@RtcClientImpl)
        }
    }

    override fun registerUser(ccAccount: CCAccount): VisitorInfo? {
        // TextUtils.isEmpty treats null and "" alike. A missing login name or password returns
        // null with no failure callback.
        if (!TextUtils.isEmpty(ccAccount.loginName) && !TextUtils.isEmpty(ccAccount.password)) {
            return rtmClient.registerUser(ccAccount)
        }
        return null
    }

    override fun logout() {
        // The handler is notified right after the client call returns, regardless of its result.
        rtmClient.logout()
        mRtcEventHandler?.logout()
    }

}
