package com.calvovex.rtc.internal

import android.text.TextUtils
import com.calvovex.owt.base.ActionCallback
import com.calvovex.owt.base.ContextInitialization
import com.calvovex.owt.base.MediaConstraints
import com.calvovex.owt.base.OwtError
import com.calvovex.owt.conference.ConferenceClient
import com.calvovex.owt.conference.ConferenceInfo
import com.calvovex.owt.conference.Publication
import com.calvovex.rtc.RtcClient
import com.calvovex.rtc.bean.RemoteStreamWrapper
import com.calvovex.rtc.callback.IRtcEventHandler
import com.calvovex.rtc.screen.ScreenSharingClient
import com.calvovex.rtm.RtmClient
import com.calvovex.rtm.base.LogUtil
import com.calvovex.rtm.bean.ChatRoomConfig
import com.calvovex.rtm.listeners.IRtmEventHandler
import com.calvovex.rtm.managers.LoginManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.audio.LegacyAudioDeviceModule
import java.util.concurrent.ExecutorService

/**
 * Conference client bound to an RtmClient for chat rooms; failures reach mRtcEventHandler as
 * string codes: 10001 bad argument, 40001 not logged in, 50001 no room joined.
 */
class RtcClientImpl: RtcClient, IRtmEventHandler, LegacyAudioDeviceModule.SamplesReadyCallback {

    lateinit var conferenceObserver: ConferenceObserver

    lateinit var mConferenceClient: ConferenceClient

    /**
     * Nonzero means the current join is a reconnect attempt; a successful join resets it to 0.
     */
    var mCurrentReconnectCount = 0

    private var mPublication: Publication? = null

    private val TAG = RtcClientImpl::class.java.simpleName

    private val coroutineScope: CoroutineScope

    private val callbackExecutor: ExecutorService

    /**
     * Guards conferenceStreamWrapperList so a rebuild is not seen half done.
     */
    private val streamLock = Any()

    var mMaxReconnectCount: Int

    var mRtcEventHandler : IRtcEventHandler? = null

    private var rtmClient: RtmClient

    // 清空流列表后，将房间中已存在的流重新加入
    private fun completePrimaryRemoteStream() {
        // Returns quietly if the client was never created or has no conference info yet.
        if (!this::mConferenceClient.isInitialized) {
            return
        }
        if (mConferenceClient.info() == null) {
            return
        }
        // The wrapper list is cleared and refilled in one locked block; each stream goes back
        // through onStreamAdded, the same path as a newly arrived stream.
        val remoteStreamList = mConferenceClient.info().remoteStreams
        synchronized(streamLock) {
            conferenceStreamWrapperList.clear()
            for (i in 0 until remoteStreamList.size) {
                val remoteStream = remoteStreamList[i]
                conferenceObserver.onStreamAdded(remoteStream)
            }
        }
    }

    // 补全房间中已有成员的用户数据
    private fun completePrimaryParticipant(){
        if (!this::mConferenceClient.isInitialized) {
            return
        }
        if (mConferenceClient.info() == null) {
            return
        }
        val participantList = mConferenceClient.info().participants
        // Locks the participant list itself while it is walked.
        synchronized(participantList){
            for (participant in participantList) {
                conferenceObserver.expandUserData(participant)
            }
        }
    }

    private fun joinRoom(roomToken: String?) {
        // 参数校验
        if (TextUtils.isEmpty(roomToken)) {
            mRtcEventHandler?.onJoinRoomFailed(
                "10001",
                "非法参数"
            )
            return
        }
        // The client must exist before join, so initialize() runs after the token check.
        initialize()

        // 加入房间
        mConferenceClient.join(roomToken, object : ActionCallback<ConferenceInfo> {
            override fun onSuccess(result: ConferenceInfo) {
                joinRoomSuccess(result)

                // Reset the count before republishing, so a later failure is treated as a first
                // join, not a retry.
                if (mCurrentReconnectCount != 0) {
                    mCurrentReconnectCount = 0
                    // 重新连接的情况下需要重新发布流
                    rePubSubWhenReconnected()
                }
            }

            override fun onFailure(error: OwtError?) {
                // A count of 0 is a first join, so it fails at once; at or past mMaxReconnectCount
                // retries stop. Only counts in between retry.
                if (mCurrentReconnectCount == 0
                    || mCurrentReconnectCount >= mMaxReconnectCount) {
                    mRtcEventHandler?.onJoinRoomFailed(
                        error!!.errorCode.toString(),
                        error.errorMessage
                    )
                } else {
                    // 重连
                    reconnectServer()
                }
            }
        })
    }

    override fun joinChatRoom(roomConfig: ChatRoomConfig) {
        // 登录检测
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onJoinChatRoomFailed(
                "40001",
                "Not logged in"
            )
            return
        }

        // 参数检测
        if (roomConfig.getChatRoomID().isEmpty()) {
            mRtcEventHandler?.onJoinChatRoomFailed(
                "10001",
                "非法参数"
            )
            return
        }

        rtmClient.joinChatRoom(roomConfig)
    }

    override fun leaveRoom() {
        LogUtil.d(TAG, "leaveRoom")
        // The whole teardown runs on callbackExecutor, not the caller's thread.
        callbackExecutor.execute {
            ScreenSharingClient.stopScreen(context)
            mRtcEventHandler?.onLeaveRoom()

            RoomManager.destroyInstance()
            // Only touch the conference client if it was created; it is detached from
            // conferenceObserver before leave() is called.
            if (this::mConferenceClient.isInitialized) {
                mConferenceClient.removeObserver(conferenceObserver)
                mConferenceClient.leave()
                mConferenceClient.onRoomDisconnected()
            }

            setMContextHasInitialized(false)
            ContextInitialization.create().unInitialize()

            // Both camera and screen-cast publications are unpublished.
            unPublish(VideoSourceType.CAMERA)
            unPublish(VideoSourceType.SCREEN_CAST)

            // Every subscription is stopped before the map is cleared.
            for (subscription in mStreamID2Subscription.values) {
                subscription.stop()
            }
            mStreamID2Subscription.clear()
        }
    }

    override fun endRoom() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.endRoomFailed("40001", "Not logged in")
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.endRoomFailed("50001", "Not joined room")
            return
        }
        // Runs on the IO dispatcher, so endRoomSuccess and endRoomFailed arrive on a background
        // thread.
        coroutineScope.launch(Dispatchers.IO) {
            // The access token is checked before deleteRoom is called.
            MtAdapterTools.get().authAccessToken()
            val response = MtAdapterTools.get().deleteRoom()
            if (response.isSuccess) {
                mRtcEventHandler?.endRoomSuccess()
            } else {
                mRtcEventHandler?.endRoomFailed(response.errorCode, response.errorMessage)
            }
        }
    }

    override fun muteLocalAudioStream() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.muteLocalAudioStreamFailed(
                "40001",
                "Not logged in"
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.muteLocalAudioStreamFailed(
                "50001",
                "Not joined room"
            )
            return
        }
        // Audio mute needs a publication and reports 40009 without one.
        if (mPublication == null) {
            mRtcEventHandler?.muteLocalAudioStreamFailed(
                "40009", "not publish"
            )
            return
        }
        mPublication?.mute(MediaConstraints.TrackKind.AUDIO, object : ActionCallback<Void?> {
            override fun onSuccess(result: Void?) {
                mRtcEventHandler?.muteLocalAudioStreamSuccess()
            }

            override fun onFailure(error: OwtError?) {
                mRtcEventHandler?.muteLocalAudioStreamFailed(
                    error!!.errorCode.toString(),
                    error.errorMessage
                )
            }
        })
    }

    override fun unmuteLocalAudioStream() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.unmuteLocalAudioStreamFailed(
                "40001",
                "Not logged in"
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.unmuteLocalAudioStreamFailed(
                "50001",
                "Not joined room"
            )
            return
        }
        if (mPublication == null) {
            mRtcEventHandler?.unmuteLocalAudioStreamFailed(
                "40009",
                "not publish"
            )
            return
        }
        mPublication?.unmute(MediaConstraints.TrackKind.AUDIO, object : ActionCallback<Void?> {
            override fun onSuccess(result: Void?) {
                mRtcEventHandler?.unmuteLocalAudioStreamSuccess()
            }

            override fun onFailure(error: OwtError?) {
                mRtcEventHandler?.unmuteLocalAudioStreamFailed(
                    error!!.errorCode.toString(),
                    error.errorMessage
                )
            }
        })
    }

    override fun muteLocalVideoStream() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.muteLocalVideoStreamFailed(
                "40001",
                "Not logged in"
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.muteLocalVideoStreamFailed(
                "50001",
                "Not joined room"
            )
            return
        }
        // With no publication this call does nothing and no callback fires.
        mPublication?.mute(MediaConstraints.TrackKind.VIDEO, object : ActionCallback<Void?> {
            override fun onSuccess(result: Void?) {
                // Camera capture stops only after the server accepts the mute.
                stopCapture(VideoSourceType.CAMERA)
                mRtcEventHandler?.muteLocalVideoStreamSuccess()
            }

            override fun onFailure(error: OwtError?) {
                mRtcEventHandler?.muteLocalVideoStreamFailed(
                    error!!.errorCode.toString(),
                    error.errorMessage
                )
            }
        })
    }

    override fun unmuteLocalVideoStream() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.unmuteLocalVideoStreamFailed(
                "40001",
                "Not logged in"
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.unmuteLocalVideoStreamFailed(
                "50001",
                "Not joined room"
            )
            return
        }
        mPublication?.unmute(MediaConstraints.TrackKind.VIDEO, object : ActionCallback<Void?> {
            override fun onSuccess(result: Void?) {
                // Camera capture restarts only after the unmute succeeds.
                startCapture(VideoSourceType.CAMERA)
                mRtcEventHandler?.unmuteLocalVideoStreamSuccess()
            }

            override fun onFailure(error: OwtError?) {
                mRtcEventHandler?.unmuteLocalVideoStreamFailed(
                    error!!.errorCode.toString(),
                    error.errorMessage
                )
            }
        })
    }

    override fun muteRemoteAudioStream(streamId: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.muteRemoteAudioStreamFailed(
                streamId,
                "40001",
                "Not logged in"
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.muteRemoteAudioStreamFailed(
                streamId,
                "50001",
                "Not joined room"
            )
            return
        }
        // Muting another user's audio needs control rights, and fails with 40007 without them.
        if (!haveControl()) {
            mRtcEventHandler?.muteRemoteAudioStreamFailed(
                streamId,
                "40007",
                "Permission denied"
            )
            return
        }
        coroutineScope.launch(Dispatchers.IO) {
            // The stream must be known locally and carry user info, otherwise 40003 is reported.
            val targetRemote: RemoteStreamWrapper? = remoteStream?.find { it.stream?.id() == streamId }
            val user : RemoteStreamWrapper.User? = targetRemote?.streamInfo?.user
            if (targetRemote == null || user == null) {
                mRtcEventHandler?.muteRemoteAudioStreamFailed(
                    streamId,
                    "40003",
                    "not found surefire stream"
                )
                return@launch
            }

            // Sends false as the audio status for streamId. Only failure is reported here; success
            // has no callback in this method.
            val response = MtAdapterTools.get().postRoomStreamAudioStatus(streamId, false)
            if (!response.isSuccess) {
                mRtcEventHandler?.muteRemoteAudioStreamFailed(
                    streamId,
                    response.errorCode,
                    response.errorMessage
                )
            }
        }
    }

}
