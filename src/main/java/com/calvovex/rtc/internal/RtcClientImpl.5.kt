package com.calvovex.rtc.internal

import android.text.TextUtils
import com.meet.adapter.mtsdk.VoiceLayout
import com.calvovex.owt.base.LocalStream
import com.calvovex.owt.conference.RemoteStream
import com.calvovex.rtc.RtcClient
import com.calvovex.rtc.bean.StreamType
import com.calvovex.rtc.callback.IRtcEventHandler
import com.calvovex.rtc.data.StreamDataProvider
import com.calvovex.rtm.RtmClient
import com.calvovex.rtm.bean.GroupUserBaseInfo
import com.calvovex.rtm.listeners.IRtmEventHandler
import com.calvovex.rtm.managers.LoginManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.audio.LegacyAudioDeviceModule

class RtcClientImpl : RtcClient, IRtmEventHandler,
    LegacyAudioDeviceModule.SamplesReadyCallback {

    private lateinit var coroutineScope: CoroutineScope
    var mRtcEventHandler: IRtcEventHandler? = null
    private var mLocalStream: LocalStream? = null
    private var mLocalOption: LocalStreamConfiguration? = null
    private var mScreenStream: LocalStream? = null
    private var mScreenOption: LocalStreamConfiguration? = null
    private lateinit var rtmClient: RtmClient

    // 请求视频抽象布局
    override fun getRoomVideoLayout() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.getRoomVideoLayoutFailed("40001", "Not logged in")
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.getRoomVideoLayoutFailed("50001", "Not joined room")
            return
        }
        // The success callback runs on an IO dispatcher thread, so handlers that touch UI must
        // switch threads themselves. coroutineScope is lateinit and must be assigned before this
        // call, or it throws.
        coroutineScope.launch(Dispatchers.IO) {
            val roomVideoLayout: List<VoiceLayout> = MtAdapterTools.get().getRoomVideoLayout()
            mRtcEventHandler?.getRoomVideoLayoutSuccess(roomVideoLayout)
        }
    }

    // 开始录制
    override fun startRecording() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.startRecordingFailed("40001", "Not logged in")
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.startRecordingFailed("50001", "Not joined room")
            return
        }
        // Checks run in a fixed order, so a caller who is logged out gets 40001 even without
        // control. After that comes 50001 for no room, then 40007 for missing control.
        if (!haveControl()) {
            mRtcEventHandler?.startRecordingFailed("40007", "Permission denied")
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.startRecordingFailed("50001", "Not joined room")
            return
        }
        // Failure and success here are reported from the IO thread, unlike the checks above, which
        // report on the caller's thread.
        coroutineScope.launch(Dispatchers.IO) {
            val remoteStreams = getRemoteStream()
            // Recording needs the MIX stream. If there is no MIX stream, or its id is empty, the
            // call fails with code "0".
            val mixStream = remoteStreams?.find { it.streamType == StreamType.MIX }
            if (mixStream != null && !TextUtils.isEmpty(mixStream.stream?.id())
            ) {
                val startRecording = MtAdapterTools.get().postStartRecording(
                    mixStream.stream!!.id(),
                    mixStream.stream!!.id(),
                )
                if (startRecording.isSuccess) {
                    // The returned recordId is kept in RoomManager so a later stop can refer to
                    // the active recording.
                    RoomManager.getInstance().recordId = startRecording.resultInfo
                    mRtcEventHandler?.startRecordingSuccess(startRecording.resultInfo)
                } else {
                    mRtcEventHandler?.startRecordingFailed(
                        startRecording.errorCode, startRecording.errorMessage
                    )
                }
            } else {
                mRtcEventHandler?.startRecordingFailed(
                    "0", "stream id is null"
                )
            }
        }

    }

    // 停止录制
    override fun stopRecording() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.stopRecordingFailed("40001", "Not logged in")
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.stopRecordingFailed("50001", "Not joined room")
            return
        }
        if (!haveControl()) {
            mRtcEventHandler?.stopRecordingFailed("40007", "Permission denied")
            return
        }
        coroutineScope.launch(Dispatchers.IO) {
            val remoteStream: RemoteStream? = StreamDataProvider.getStreamData().remoteStream
            // A null remote stream and an empty stream id both fail with code "0" before the stop
            // request is sent.
            if (TextUtils.isEmpty(remoteStream?.id())) {
                mRtcEventHandler?.stopRecordingFailed("0", "stream id is null")
            } else {
                //停止录制
                val stopRecording = MtAdapterTools.get().postStopRecording()
                if (stopRecording.isSuccess) {
                    // Clearing recordId to an empty string marks that no recording is active.
                    RoomManager.getInstance().recordId = ""
                    mRtcEventHandler?.stopRecordingSuccess()
                } else {
                    mRtcEventHandler?.stopRecordingFailed(
                        stopRecording.errorCode, stopRecording.errorMessage
                    )
                }
            }
        }

    }

    override fun resetPublishConfiguration(
        videoSourceType: VideoSourceType, streamConfiguration: LocalStreamConfiguration
    ) {
        // If the camera or screen stream has not been created yet, both the option update and
        // setOutputFormat are skipped through the null checks, and no failure callback is raised.
        val conversteam = when (videoSourceType) {
            VideoSourceType.CAMERA -> mLocalStream
            VideoSourceType.SCREEN_CAST -> mScreenStream
        }
        val conversteamconfiguration = when (videoSourceType) {
            VideoSourceType.CAMERA -> mLocalOption
            VideoSourceType.SCREEN_CAST -> mScreenOption
        }
        // Only the width picks the preset, so a width of 1280 stores WH_1280_720 whatever height
        // is given. Any width outside the table, such as 854, stores WH_960_540, yet
        // setOutputFormat below still receives the raw width and height, so the stored option and
        // the live output can differ.
        conversteamconfiguration?.resolution = streamConfiguration.resolution.width.let {
            when (it) {
                320 -> RESOLUTION.WH_320_180
                640 -> RESOLUTION.WH_640_360
                960 -> RESOLUTION.WH_960_540
                1280 -> RESOLUTION.WH_1280_720
                1920 -> RESOLUTION.WH_1920_1080
                else -> {
                    RESOLUTION.WH_960_540
                }
            }
        }
        // Frame rates other than 15, 30 or 60 are stored as FPS_30. A request for 24 fps therefore
        // records FPS_30, while setOutputFormat is still given 24.
        conversteamconfiguration?.frame = streamConfiguration.frame.fps.let {
            when (it) {
                15 -> FRAME_RATE.FPS_15
                30 -> FRAME_RATE.FPS_30
                60 -> FRAME_RATE.FPS_60
                else -> {
                    FRAME_RATE.FPS_30
                }
            }
        }
        conversteam?.setOutputFormat(
            streamConfiguration.resolution.width,
            streamConfiguration.resolution.height,
            streamConfiguration.frame.fps
        )
    }

    /**
     * 邀请用户参会
     * @param users 邀请参会列表
     */
    override fun inviteUser(users: List<GroupUserBaseInfo>) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onInviteUserFailed(users, "40001", "Not logged in")
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onInviteUserFailed(users, "50001", "Not joined room")
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onInviteUserFailed(users, "50001", "Not joined room")
            return
        }
        // An empty list is only reported after the login and room checks pass.
        if (users.isEmpty()) {
            mRtcEventHandler?.onInviteUserFailed(users, "10001", "非法参数users is Empty ")
            return
        }
        // The final false makes this an invitation. cancelInviteUser makes the same call with
        // true.
        rtmClient.inviteUserJoinMeet(
            RoomManager.getInstance().groupId,
            RoomManager.getInstance().groupCid,
            RoomManager.getInstance().roomId,
            RoomManager.getInstance().name,
            users,
            false
        )
    }

    /**
     * 取消邀请用户参会
     * @param users 取消邀请参会用户列表
     */
    override fun cancelInviteUser(users: List<GroupUserBaseInfo>) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onCancelInviteUserFailed(users, "40001", "Not logged in")
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onCancelInviteUserFailed(users, "50001", "Not joined room")
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onCancelInviteUserFailed(users, "50001", "Not joined room")
            return
        }
        if (users.isEmpty()) {
            mRtcEventHandler?.onCancelInviteUserFailed(users, "10001", "非法参数users is Empty ")
            return
        }
        // The final true makes this call a cancellation rather than an invitation.
        rtmClient.inviteUserJoinMeet(
            RoomManager.getInstance().groupId,
            RoomManager.getInstance().groupCid,
            RoomManager.getInstance().roomId,
            RoomManager.getInstance().topic,
            users,
            true
        )
    }


    override fun applyJoin(roomId: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onApplyJoinFailed(roomId, "40001", "Not logged in")
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onApplyJoinFailed(roomId, "50001", "Not joined room")
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onApplyJoinFailed(roomId, "50001", "Not joined room")
            return
        }
        if (TextUtils.isEmpty(roomId)) {
            mRtcEventHandler?.onApplyJoinFailed(roomId, "10001", "非法参数roomId = $roomId")
            return
        }
        // An apply is accepted only for the room already stored in RoomManager. Any other id fails
        // with 10001.
        if (roomId != RoomManager.getInstance().roomId) {
            mRtcEventHandler?.onApplyJoinFailed(roomId, "10001", "join room not called")
            return
        }
        // The join targets the stored group, not roomId, which was only checked for equality
        // above.
        rtmClient.joinGroup(
            RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid, ""
        )
    }

    //设置分配主讲人
    override fun setHost(cid: String, uid: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onSetHostFailed(cid, uid, "40001", "Not logged in")
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onSetHostFailed(cid, uid, "50001", "Not joined room")
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onSetHostFailed(cid, uid, "50001", "Not joined room")
            return
        }
        // Both cid and uid must be non-empty. Note that setOwner takes uid before cid.
        if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(uid)) {
            rtmClient.setOwner(
                RoomManager.getInstance().groupId,
                RoomManager.getInstance().groupCid,
                uid,
                cid,
                ""
            )
        } else {
            mRtcEventHandler?.onSetHostFailed(cid, uid, "10001", "非法参数cid = $cid uid = $uid")
        }
    }

}
