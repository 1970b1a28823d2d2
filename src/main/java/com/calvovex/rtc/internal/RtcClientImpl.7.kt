package com.calvovex.rtc.internal

import android.content.Context
import android.util.Log
import com.calvovex.adapter.group.StUser
import com.calvovex.adapter.jnipack.jniclass.DevNotify
import com.calvovex.adapter.msgdefine.MsgStruct
import com.calvovex.owt.base.ActionCallback
import com.calvovex.owt.base.OwtError
import com.calvovex.owt.conference.Participant
import com.calvovex.owt.conference.Subscription
import com.calvovex.rtc.RtcClient
import com.calvovex.rtc.callback.IRtcEventHandler
import com.calvovex.rtc.config.RoomConfig
import com.calvovex.rtc.screen.ScreenSharingClient
import com.calvovex.rtm.RtmClient
import com.calvovex.rtm.base.LogUtil
import com.calvovex.rtm.bean.GroupUserBaseInfo
import com.calvovex.rtm.bean.GroupUserDetail
import com.calvovex.rtm.bean.InviteRejectReason
import com.calvovex.rtm.bean.MessageStatus
import com.calvovex.rtm.bean.RoomOwnerChangeReason
import com.calvovex.rtm.bean.RoomPermission
import com.calvovex.rtm.bean.RoomUserPermission
import com.calvovex.rtm.listeners.IRtmEventHandler
import com.calvovex.rtm.managers.LoginManager
import com.calvovex.rtm.util.GsonUtil
import org.webrtc.RTCStatsReport
import org.webrtc.audio.LegacyAudioDeviceModule

/**
 * Bridges RTM events to the registered IRtcEventHandler. Group-scoped events are forwarded only
 * when their gid matches RoomManager's current groupId, and nothing is forwarded while no handler
 * is set.
 */
class RtcClientImpl : RtcClient, IRtmEventHandler, LegacyAudioDeviceModule.SamplesReadyCallback {

    private val TAG : String
    private var context : Context
    private var rtmClient: RtmClient;

    private var mRtcEventHandler : IRtcEventHandler? = null;
    private var mStreamID2Subscription : HashMap<String, Subscription>;
    private var userGroup: GroupUserDetail?  = null;
    private var roomConfig: RoomConfig? = null
    /**
     * 是否已经成功加入群组，主要用于断网后重新连接 socket 的时候根据该状态是否需要重新加群
     */
    private var mApplyJoinGroupSuccess = false

    /** 下载单个群详情 */
    override fun onSingleGroupDetailDownloadSuccess(gid: String) {
        if (gid == RoomManager.getInstance().groupId){
            val groupDetail = rtmClient.getGroupDetail(RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid)
            // A value of 1 means set. Any other auth or cname value clears roomLock or modifyName.
            RoomManager.getInstance().roomLock = groupDetail.groupBaseInfo.auth == 1
            RoomManager.getInstance().modifyName = groupDetail.groupBaseInfo.cname == 1
            // The own entry is matched by the last logged-in uid. If the user is not in the list,
            // userGroup becomes null and later permission updates to it do nothing.
            val userGroup = groupDetail.groupUserInfo?.find {
                it.uid == LoginManager.getInstance().lastLogedUser.m_sUid
            }
            setUserGroup(userGroup)
            mRtcEventHandler?.getRoomPowerAndParticipantsPowerSuccess(groupDetail)
            // Participants are expanded before the change is reported, so the handler receives the
            // expanded data.
            getParticipants()?.forEach {
                getConferenceObserver().expandUserData(it)
            }
            mRtcEventHandler?.onReceiveParticipantChanged(getParticipants())
        }
    }

    override fun onMessageStatusChange(messageId: String, status: MessageStatus) {
        Log.d(TAG, "onMessageStatusChange: status $status")
        mRtcEventHandler?.onMessageStatusChange(messageId, status)
    }

    override fun onSendMessage(rtMessage: MsgStruct) {
        // Messages for other sessions are dropped without notice.
        if (rtMessage.sSesId == RoomManager.getInstance().groupId){
            Log.d(TAG, "onSendMessage: ")
            mRtcEventHandler?.onSendMessage(rtMessage)
        }
    }


    override fun onReceiveMessage(rtMessage: MsgStruct) {
        LogUtil.d(TAG, "onReceiveMessage: msg"+GsonUtil.toJson(rtMessage));
        if (rtMessage.sSesId == RoomManager.getInstance().groupId){
            mRtcEventHandler?.onReceiveChatMessage(rtMessage);
        }
    }

    override fun onConnected() {
        // The group is joined again only while no join has been accepted. The join needs both
        // roomConfig, for its passcode and nickname, and a non-empty groupId. Otherwise the rejoin
        // is skipped with a warning, and the handler is still told the connection is up.
        if (!mApplyJoinGroupSuccess) {
            LogUtil.d(TAG, "CC connected successfully, but did not join the group, join again.")
            if (roomConfig != null && RoomManager.getInstance().groupId.isNotEmpty()) {
                rtmClient.joinGroup(RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid, roomConfig!!.passcode, roomConfig!!.nickName)
                LogUtil.d(TAG, "join params: groupId:" + RoomManager.getInstance().groupId)
                LogUtil.d(TAG, "join params: groupCid:" + RoomManager.getInstance().groupCid)
                LogUtil.d(TAG, "join params: nickName:" + roomConfig?.nickName)
            } else {
                LogUtil.w(TAG, "The group id has not been obtained or roomConfig is null.")
            }
        }
        mRtcEventHandler?.onConnected();
    }

    override fun onDisconnected() {
        mRtcEventHandler?.onDisconnected();
    }

    override fun onDevNotify(devNotify: DevNotify?) {
        mRtcEventHandler?.onDevNotify(devNotify);
    }

    override fun onInvite(gid: String, roomId: String?, roomName: String?, isCancel: Boolean) {
       Log.d(TAG, "onInvite: roomId $roomId cancel $isCancel")
        mRtcEventHandler?.onReceiveInvite(roomId, roomName, isCancel)
    }

    /**
     * 监听邀请反馈。
     *
     * @param gid          群组id
     * @param users        用户列表
     * @param isAccept     是否接受邀请
     * @param rejectExt    拒绝原因
     */
    override fun onInviteResponse(
        gid: String,
        users: List<GroupUserBaseInfo>,
        isAccept: Boolean,
        rejectExt: InviteRejectReason?,
    ) {
        if (RoomManager.getInstance().groupId == gid) {
            mRtcEventHandler?.onReceiveInviteResponse(users, isAccept, rejectExt)
        }
    }

    override fun onApplyResponse(gid: String, userInfo: StUser?, isAgree: Boolean) {
        // This flag is taken from isAgree before the gid check, so any apply response updates it.
        // onConnected reads it to decide whether a reconnected socket must join the group again.
        mApplyJoinGroupSuccess = isAgree
        // The finished download arrives in onSingleGroupDetailDownloadSuccess, which refreshes the
        // room lock, rename flag and this user's own permission entry.
        rtmClient.downloadSingleGroupDetail(RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid)
        if (RoomManager.getInstance().groupId == gid){
            mRtcEventHandler?.onReceiveApplyJoinResponse(isAgree)
            // The match is by uid. When userInfo is null, only a participant whose uid is also
            // null would match, and none is reported.
            val participant: Participant? = getParticipants()?.find {
                it.uid == userInfo?.uid
            }
            if (participant != null){
                getConferenceObserver().expandUserData(participant)
                getMRtcEventHandler()?.onParticipantJoined(participant)
            }
        }
    }

    override fun onApplyJoinRoom(gid: String, users: List<GroupUserBaseInfo>) {
        if (RoomManager.getInstance().groupId == gid) {
            mRtcEventHandler?.onReceiveApplyJoin(users)
        }
    }

    override fun onRoomOwnerChange(gid: String, newOwner: GroupUserBaseInfo, extInfo: RoomOwnerChangeReason) {
        if (RoomManager.getInstance().groupId == gid){
            Log.d(TAG, "onRoomOwnerChange: 新主持人"+newOwner.name+"reason"+extInfo.name)
            // hostUid is updated before the handler runs, so the handler already sees the new
            // host.
            RoomManager.getInstance().hostUid = newOwner.uid;
            mRtcEventHandler?.onReceiveHostChanged(newOwner, extInfo);
        }
    }

    override fun onRoomOwnerChangeFailed(gid: String, extInfo: RoomOwnerChangeReason) {
        if (RoomManager.getInstance().groupId == gid){
            Log.d(TAG, "onRoomOwnerChangeFailed: reason"+extInfo.name)
            mRtcEventHandler?.onReceiveChangeHostFailed(extInfo)
        }
    }

    /**房间属性修改通知 */
    override fun onRoomAttributeChange(gid: String, permission: RoomPermission, value: Int, actMode: Int) {
        if (RoomManager.getInstance().groupId == gid){
            Log.d(TAG, "onRoomAttributeChange: permission: "+permission.type+" value: "+value)
            // This is the same refresh as after a detail download, because an attribute change can
            // alter the lock, rename or own permission values held locally.
            val groupDetail = rtmClient.getGroupDetail(RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid)
            RoomManager.getInstance().roomLock = groupDetail.groupBaseInfo.auth == 1
            RoomManager.getInstance().modifyName = groupDetail.groupBaseInfo.cname == 1
            val userGroup = groupDetail.groupUserInfo?.find {
                it.uid == LoginManager.getInstance().lastLogedUser.m_sUid
            }
            setUserGroup(userGroup)
            Log.d(TAG, "onRoomAttributeChange room: "+GsonUtil.toJson(groupDetail)+"")
            mRtcEventHandler?.onReceiveRoomAttrChange(permission, value, actMode)
        }
    }

    /** 群成员属性变更通知 */
    override fun onRoomUserAttributeChange(
        gid: String,
        user: GroupUserBaseInfo,
        userPermission: RoomUserPermission,
        value: Int
    ) {
        if (RoomManager.getInstance().groupId == gid){
            Log.d(TAG, "onRoomUserAttributeChange: user: "+user.name+" userPermission: "+userPermission.type+"value: "+value)
            val isSelf = user.uid == LoginManager.getInstance().lastLogedUser.m_sUid
            when(userPermission){
                RoomUserPermission.SPEAK -> {
                    // Only the current user's permissions are copied into userGroup. Changes for
                    // other users are only passed on to the handler, which is notified for every
                    // user.
                    if (isSelf){
                        userGroup?.speak = value;
                    }
                }
                RoomUserPermission.NOTE -> {
                    if (isSelf){
                        userGroup?.note = value
                    }
                }
                RoomUserPermission.VIDEO -> {
                    if (isSelf){
                        userGroup?.video = value
                    }
                }
                RoomUserPermission.AUDIO -> {
                    if (isSelf){
                        userGroup?.audio = value
                    }
                }
                RoomUserPermission.SORT -> {
                    if (isSelf){
                        userGroup?.sort = value;
                    }
                }
                RoomUserPermission.CONTROL -> {
                    if (isSelf){
                        userGroup?.avctl = value
                    }
                }
                RoomUserPermission.SHARE -> {
                    if (isSelf){
                        userGroup?.share = value
                        // A share value of 0 withdraws this user's sharing right, so any running
                        // screen share is stopped at once.
                        if (value == 0){
                            ScreenSharingClient.stopScreen(context)
                        }
                    }
                }
                else -> {}
            }
            mRtcEventHandler?.onReceiveParticipantPowerChanged(user, userPermission, value);
        }
    }

    /** 群成员名字变更通知 */
    override fun onRoomUserNameChange(groupId: String, user: GroupUserBaseInfo) {
        if (RoomManager.getInstance().groupId == groupId){
            mRtcEventHandler?.onReceiveParticipantNameChanged(user);
        }
    }

    override fun onPermissionApply(gid: String, user: GroupUserBaseInfo, userPermission: RoomUserPermission) {
        if (RoomManager.getInstance().groupId == gid){
            Log.d(TAG, "onPermissionApply: 申请者: "+user.name + " applyPermission: "+userPermission.type)
            mRtcEventHandler?.onReceivePermissionApplyResult(user, userPermission);
        }
    }

    override fun onRosterUpdateFinish(result: Int) {
        Log.d(TAG, "onRosterUpdateFinish: result$result")
    }

    override fun onFGToAllMessage(json: String?) {
        Log.d(TAG, "onFGToAllMessage: $json")
        mRtcEventHandler?.onFileMessage(json);
    }


    override fun getStreamStats(streamID: String) {
        // Stats exist only for subscribed streams. An unknown streamID fails at once with code
        // "40008" and never calls getStats.
        val subscription = mStreamID2Subscription[streamID]
        if (subscription == null) {
            mRtcEventHandler?.getStreamStatsFailed(streamID, "40008", "stream not subscribe")
            return
        }
        // Both outcomes are reported asynchronously through the handler, keyed by the same
        // streamID.
        subscription.getStats(object : ActionCallback<RTCStatsReport> {
            override fun onSuccess(result: RTCStatsReport) {
                getMRtcEventHandler()?.getStreamStatsSuccess(streamID, result);
            }

            override fun onFailure(error: OwtError) {
                getMRtcEventHandler()?.getStreamStatsFailed(streamID, error.errorCode.toString(), error.errorMessage)
            }
        })
    }


}
