/*
 * Implements the public RTC API on top of two back ends: an OWT ConferenceClient for joining,
 * publishing, subscribing and room media events, and an RtmClient for login, group membership,
 * host and permission changes and chat. Most public calls first check login state and, for room
 * operations, that RoomManager holds a room id. They then call the conference or RTM client
 * directly, or launch a coroutine that makes server requests through MtAdapterTools; results reach
 * the caller only through mRtcEventHandler callbacks. The inner ConferenceObserver turns
 * conference events into RemoteStreamWrapper entries in conferenceStreamWrapperList, fills
 * participants with group data and drives reconnects. initialize must run before publish,
 * subscribe or setMode touch mConferenceClient, and leaveRoom and destroy tear that state down
 * again.
 */
package com.calvovex.rtc.internal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjection
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import com.calvovex.adapter.group.StUser
import com.calvovex.adapter.jnipack.jniclass.DevNotify
import com.calvovex.adapter.jnipack.jniclass.ItemInfo
import com.calvovex.adapter.msgdefine.MsgStruct
import com.calvovex.adapter.roster.IRosterBase
import com.calvovex.owt.base.ActionCallback
import com.calvovex.owt.base.AudioCodecParameters
import com.calvovex.owt.base.Const
import com.calvovex.owt.base.ContextInitialization
import com.calvovex.owt.base.LocalStream
import com.calvovex.owt.base.MediaCodecs.AudioCodec
import com.calvovex.owt.base.MediaCodecs.VideoCodec
import com.calvovex.owt.base.MediaConstraints
import com.calvovex.owt.base.OwtError
import com.calvovex.owt.base.PCFactoryProxy
import com.calvovex.owt.base.Stream
import com.calvovex.owt.base.VideoCapturer
import com.calvovex.owt.base.VideoCodecParameters
import com.calvovex.owt.conference.ConferenceClient
import com.calvovex.owt.conference.ConferenceClientConfiguration
import com.calvovex.owt.conference.ConferenceInfo
import com.calvovex.owt.conference.Participant
import com.calvovex.owt.conference.Publication
import com.calvovex.owt.conference.RecordingStatus
import com.calvovex.owt.conference.RemoteStream
import com.calvovex.owt.conference.SubscribeOptions
import com.calvovex.owt.conference.SubscribeOptions.AudioSubscriptionConstraints
import com.calvovex.owt.conference.SubscribeOptions.VideoSubscriptionConstraints
import com.calvovex.owt.conference.Subscription
import com.calvovex.owt.utils.OwtMediaProjectionCapturer
import com.calvovex.owt.utils.OwtVideoCapturer
import com.calvovex.rtc.RtcClient
import com.calvovex.rtc.bean.AppserverResponse
import com.calvovex.rtc.bean.Area
import com.calvovex.rtc.bean.AudioData
import com.calvovex.rtc.bean.OwtParticipantUserInfoBean
import com.calvovex.rtc.bean.PollPeriod
import com.calvovex.rtc.bean.Region
import com.calvovex.rtc.bean.RemoteStreamWrapper
import com.calvovex.rtc.bean.RoomInfo
import com.calvovex.rtc.bean.RoomPower
import com.calvovex.rtc.bean.RoomStatus
import com.calvovex.rtc.bean.StreamContain
import com.calvovex.rtc.bean.StreamStatus
import com.calvovex.rtc.bean.StreamType
import com.calvovex.rtc.bean.SubscribeStreamOptions
import com.calvovex.rtc.bean.UserStreamInfo
import com.calvovex.rtc.bean.VideoLayout
import com.calvovex.rtc.bean.WillStreamInfoBean
import com.calvovex.rtc.bean.owtParticipantBean
import com.calvovex.rtc.callback.IRtcEventHandler
import com.calvovex.rtc.config.RoomConfig
import com.calvovex.rtc.constants.CREATE_STREAM_FAIL
import com.calvovex.rtc.constants.CREATE_STREAM_FAIL_DESC
import com.calvovex.rtc.constants.ILLEGAL_PARAMETER
import com.calvovex.rtc.constants.ILLEGAL_PARAMETER_DESC
import com.calvovex.rtc.constants.NEED_PERMISSION
import com.calvovex.rtc.constants.NEED_PERMISSION_DESC
import com.calvovex.rtc.constants.NOT_FOUND_STREAM
import com.calvovex.rtc.constants.NOT_FOUND_STREAM_DESC
import com.calvovex.rtc.constants.NOT_JOIN_ROOM
import com.calvovex.rtc.constants.NOT_JOIN_ROOM_DESC
import com.calvovex.rtc.constants.NOT_LOGIN
import com.calvovex.rtc.constants.NOT_LOGIN_DESC
import com.calvovex.rtc.constants.NOT_PUBLISH
import com.calvovex.rtc.constants.NOT_PUBLISH_DESC
import com.calvovex.rtc.constants.NOT_SUBSCRIBE
import com.calvovex.rtc.constants.NOT_SUBSCRIBE_DESC
import com.calvovex.rtc.constants.REPEAT_PUBLISH
import com.calvovex.rtc.constants.REPEAT_PUBLISH_DESC
import com.calvovex.rtc.constants.SEND_EMPTY_MESSAGE
import com.calvovex.rtc.constants.SEND_EMPTY_MESSAGE_DESC
import com.calvovex.rtc.constants.SUBSCRIBE_REPEAT
import com.calvovex.rtc.constants.SUBSCRIBE_REPEAT_DESC
import com.calvovex.rtc.data.StreamDataProvider
import com.calvovex.rtc.screen.ScreenSharingClient
import com.calvovex.rtc.util.EglBaseProvider
import com.calvovex.rtc.util.to32bitString
import com.calvovex.rtc.util.toDecimal
import com.calvovex.rtm.NetManager
import com.calvovex.rtm.RtmClient
import com.calvovex.rtm.base.LogUtil
import com.calvovex.rtm.bean.CCAccount
import com.calvovex.rtm.bean.ChatRoomConfig
import com.calvovex.rtm.bean.GroupDetail
import com.calvovex.rtm.bean.GroupUserBaseInfo
import com.calvovex.rtm.bean.GroupUserDetail
import com.calvovex.rtm.bean.InviteRejectReason
import com.calvovex.rtm.bean.MessageStatus
import com.calvovex.rtm.bean.RoomOwnerChangeReason
import com.calvovex.rtm.bean.RoomPermission
import com.calvovex.rtm.bean.RoomUserPermission
import com.calvovex.rtm.bean.SessionType
import com.calvovex.rtm.bean.VisitorInfo
import com.calvovex.rtm.listeners.IRtmEventHandler
import com.calvovex.rtm.managers.LoginManager
import com.calvovex.rtm.util.GsonUtil
import com.meet.adapter.mtsdk.VoiceLayout
import com.meet.adapter.mtsdk.docshare.DocShareInfoRes
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Proxy
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.RTCStatsReport
import org.webrtc.SurfaceViewRenderer
import org.webrtc.audio.LegacyAudioDeviceModule

class RtcClientImpl(
        context: Context, eventHandler: IRtcEventHandler?
) : RtcClient, IRtmEventHandler, LegacyAudioDeviceModule.SamplesReadyCallback {
    private val TAG = "RtcClientImpl"
    /**
     * Shared EGL base from EglBaseProvider; initialize passes its context as both the encoder and
     * the decoder context for hardware video acceleration.
     */
    val eglBase: EglBase = EglBaseProvider.getEglBase()
    /**
     * Created anew by initialize only while mContextHasInitialized is false, and handed to
     * ContextInitialization as the customized audio device module; publish and unPublish of a
     * screen cast switch its samples-ready callback between this instance and null.
     */
    var mLegacyAudioDeviceModule: LegacyAudioDeviceModule? = null
    /**
     * Camera stream built by publish. A non-null value makes a second camera publish fail with
     * REPEAT_PUBLISH until unPublish(CAMERA) disposes it and sets it back to null.
     */
    var mLocalStream: LocalStream? = null
    /**
     * Configuration exactly as passed to the last successful camera publish, so it can be null.
     * rePubSubWhenReconnected republishes the camera only when it is set, and reconnectServer
     * rewrites its merge flags from the server's view of the local stream.
     */
    var mLocalOption: LocalStreamConfiguration? = null
    var mScreenStream: LocalStream? = null
    var mScreenOption: LocalStreamConfiguration? = null
    /**
     * Publication of the camera stream, set in the publish success callback. Local audio mute and
     * unmute refuse to run while it is null, and onIceFailed compares its id with the failed
     * channel key.
     */
    var mPublication: Publication? = null
    var mScreenPublication: Publication? = null
    /**
     * Live subscriptions keyed by remote stream id. subscribe refuses an id that is already here,
     * so unSubscribe must remove the entry before the same stream can be subscribed again.
     */
    var mStreamID2Subscription = HashMap<String, Subscription>()
    /**
     * The logged-in user's own entry in the current group's detail, refreshed by createRoomInfo,
     * onSingleGroupDetailDownloadSuccess and onRoomAttributeChange; onRoomUserAttributeChange
     * patches single permission fields on it.
     */
    var userGroup: GroupUserDetail? = null
    var context: Context
    /**
     * Upper bound on automatic rejoin attempts. With 3, a disconnect leads to at most three calls
     * to reconnectServer before onJoinRoomFailed or onRoomDisconnected is reported.
     */
    internal var mMaxReconnectCount = 3
    /**
     * Counts rejoin attempts since the last successful join. Zero means a first join, which the
     * join callbacks treat as no reconnect in progress; a successful join sets it back to zero.
     */
    internal var mCurrentReconnectCount = 0
    /**
     * 是否已经成功加入群组，主要用于断网后重新连接 socket 的时候根据该状态是否需要重新加群
     */
    var mApplyJoinGroupSuccess = false
    // sdk外部处理上层消息的接口
    var mRtcEventHandler: IRtcEventHandler? = null
    /**
     * Guards the one-time ContextInitialization in initialize; leaveRoom sets it to false after
     * un-initializing, so the next join builds a new audio device module.
     */
    var mContextHasInitialized = false
    /**
     * Scope for every background task here. It has a plain Job, so an exception escaping one
     * launched block cancels the whole scope, and destroy cancels it for good; blocks launched on
     * a cancelled scope never run. With no dispatcher given, launches without one use
     * Dispatchers.Default.
     */
    var coroutineScope = CoroutineScope(Job())
    /**
     * Holds the hourly session-refresh timer and each refresh request it starts;
     * refreshSessionTokenTiming and leaveRoom both clear it, which disposes all of them.
     */
    private val disposables = CompositeDisposable()
    /**
     * Wrappers for the remote streams currently in the room, in arrival order. Writes take
     * streamLock, and getRemoteStream hands out copies made under the same lock.
     */
    var conferenceStreamWrapperList = arrayListOf<RemoteStreamWrapper>()
    private val streamLock = Any()
    /**
     * Last configuration given to joinRoom; reconnectServer rejoins with it and onConnected reads
     * its passcode and nickname to rejoin the group.
     */
    var roomConfig: RoomConfig? = null
    /**
     * One worker thread, so leaveRoom teardowns run in submission order and off the caller's
     * thread; destroy shuts it down.
     */
    private val callbackExecutor = Executors.newSingleThreadExecutor()
    /**
     * Subscription options by stream id, kept after a successful subscribe so
     * rePubSubWhenReconnected and onIceFailed can subscribe the same stream again with the same
     * options.
     */
    var mStreamID2RetrySub = HashMap<String, SubscribeStreamOptions>()
    /**
     * Audio constraints for the next camera stream; publish sets them to null first and fills them
     * only when audio can and should be captured.
     */
    var audioTrackConstraints: MediaConstraints.AudioTrackConstraints? = null
    var rtmClient: RtmClient
    lateinit var mConferenceClient: ConferenceClient
    lateinit var conferenceObserver: ConferenceObserver
    /**
     * Camera capturer, created by publish only when camera permission is granted and video
     * publishing is requested; switchCamera, startCapture and stopCapture act on it.
     */
    var videoCapturer: OwtVideoCapturer? = null
    var screenCapturer: VideoCapturer? = null

    /**
     * The event handler is required: it is logged as present or absent, then dereferenced with !!,
     * so a null handler throws here. Every callback goes through a dynamic proxy whose calls
     * RtcEventHandlerProxy handles.
     */
    init {
        this.context = context
        LogUtil.d(TAG, "eventHandler " + (eventHandler != null))
        val proxyMyEventHandler = RtcEventHandlerProxy(eventHandler)
        // The proxy implements the interfaces returned by javaClass.interfaces, which lists only
        // interfaces the handler's own class declares, so that class must declare IRtcEventHandler
        // directly for this cast to succeed.
        mRtcEventHandler = Proxy.newProxyInstance(
            eventHandler!!.javaClass.classLoader,
            eventHandler.javaClass.interfaces,
            proxyMyEventHandler
        ) as IRtcEventHandler
        rtmClient = RtmClient.createRtm(context)
        // Registers this instance for RTM events, so the override methods in the callback section
        // below receive login, group and message notifications.
        rtmClient.addEventHandler(this)
    }

    /**
     * Called after a rejoin that followed a failure. The camera is unpublished and published again
     * with the saved configuration, then each recorded subscription is stopped and subscribed
     * again; publish and subscribe complete asynchronously, so the new publication and map entries
     * appear later in their callbacks.
     */
    internal fun rePubSubWhenReconnected() {
        mLocalOption?.let {
            // Keeps the current lens for the new capturer; with no capturer it falls back to the
            // front camera.
            val isFront = videoCapturer?.isCaptureFrontDevice ?: true
            unPublish(VideoSourceType.CAMERA)
            val camera = VideoSourceType.CAMERA
            // CAMERA is an enum constant, so isFront is shared state: this assignment is what
            // every later publish(CAMERA) reads for its lens choice.
            camera.isFront = isFront
                publish(camera, it)
        }
        // Iterates over a copy because unSubscribe and subscribe change mStreamID2Subscription
        // while the loop runs.
        for (entry in HashMap(mStreamID2Subscription).entries) {
            val streamID = entry.key
            entry.value.stop()
            LogUtil.d(TAG, "reconnect: resub stream id =  $streamID")
            // Streams with no saved options are only stopped; their stale map entry stays in
            // place.
            val subscribeStreamOptions = mStreamID2RetrySub[streamID] ?: continue
            // Must come before subscribe, which rejects a stream id still present in
            // mStreamID2Subscription.
            unSubscribe(subscribeStreamOptions.streamID)
            subscribe(subscribeStreamOptions)
        }
    }

    /**
     * Runs after a successful conference join. Participants are filled in before streams because
     * completeStreamInfo finds a stream's participant by uid, and uid is set only by
     * expandUserData; the token timer starts last, then the handler gets a RoomInfo built from
     * RoomManager and the group detail.
     */
    internal fun joinRoomSuccess(result: ConferenceInfo?) {
        MtAdapterTools.get().roomInfo
        MtAdapterTools.get().roomStatus
        MtAdapterTools.get().roomVideoLayout

        completePrimaryParticipant()
        completePrimaryRemoteStream()
        refreshSessionTokenTiming()
        mRtcEventHandler?.onJoinRoomSuccess(createRoomInfo())
    }


    /**
     * Replaces any earlier timer: clearing first keeps repeated joins from stacking refresh loops.
     * Results are only logged, so a failed refresh leaves the current token in use.
     */
    private fun refreshSessionTokenTiming() {
        disposables.clear()
        // Observable.interval emits first after one hour and then hourly; every tick adds its
        // refresh request's disposable to the same container, and leaveRoom clears them all.
        disposables.add(Observable.interval(1, TimeUnit.HOURS).subscribe {
            disposables.add(MtAdapterTools.get().refreshSession(object : ActionCallback<SessionInfo> {
                override fun onSuccess(result: SessionInfo?) {
                    LogUtil.d(TAG, "refresh onSuccess result " + result?.toString())
                }

                override fun onFailure(err: OwtError?) {
                    LogUtil.d(TAG, "refresh onFailure err " + err?.errorMessage)
                }

            }))
        })

    }


    /**
     * Builds the WebRTC context once per join cycle, then always rebuilds the conference engine. A
     * second call before leaveRoom reuses the existing context and audio module.
     */
    fun initialize() {
        if (!mContextHasInitialized) {
            mLegacyAudioDeviceModule = LegacyAudioDeviceModule()
            // From Android Q on, the module's samples callback is this instance from the start, so
            // recorded microphone samples pass through onWebRtcAudioRecordSamplesReady even before
            // a screen cast is published.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mLegacyAudioDeviceModule?.setSamplesReadyCallback(this)
            }

            ContextInitialization.create()
                    .setApplicationContext(context)
                    .setVideoHardwareAccelerationOptions(
                            eglBase.eglBaseContext, eglBase.eglBaseContext)
                    .setCustomizedAudioDeviceModule(mLegacyAudioDeviceModule)
                    .initialize()
            mContextHasInitialized = true
        }
        // Runs on every call, so each join gets a new ConferenceClient even when the context is
        // reused.
        initEngin()
    }

    /**
     * Replaces the conference client. An existing one loses its observer before leave is called,
     * so events from the old session no longer reach this instance.
     */
    fun initEngin() {
        var configuration: ConferenceClientConfiguration =
                ConferenceClientConfiguration.builder()
                        .build()
        if (this::mConferenceClient.isInitialized) {
            mConferenceClient.removeObserver(conferenceObserver)
            mConferenceClient.leave()
        }
        mConferenceClient = ConferenceClient(configuration)
        conferenceObserver = ConferenceObserver(mRtcEventHandler)

        // Needs mConferenceClient to be set already, because setMode calls it directly; the camera
        // is set to the balanced mode until publish applies the configured send mode.
        setMode(VideoSourceType.CAMERA, VideoQuality.AUTO)

        mConferenceClient.addObserver(conferenceObserver)
    }


    /**
     * Accepts any non-empty server string and stores it in MtAdapterTools; an empty string returns
     * false and changes nothing.
     */
    override fun initMeetServer(server: String): Boolean {
        if (TextUtils.isEmpty(server)) {
            return false
        }
        MtAdapterTools.get().setServer(server)
        return true
    }

    /**
     * Returns false for an empty server or while a user is logged in, so the IM server can only be
     * changed before login; otherwise the result of rtmClient.setServer is returned.
     */
    override fun initIMServer(server: String): Boolean {
        if (TextUtils.isEmpty(server)) {
            return false
        }
        if (LoginManager.getInstance().checkLoginStatus()) {
            return false
        }
        return rtmClient.setServer(server)
    }

    /**
     * 设置数据库路径
     **/
    override fun initDatabasePath(path: String): Boolean {
        return rtmClient.setCatchPath(context, path)
    }

    override fun setDeviceID(deviceID: String) {
        rtmClient.setDeviceInfo(deviceID)
    }

    /**
     * Needs a logged-in user; the room itself is created by the task from createRoomTask on the IO
     * dispatcher, which reports through the handler.
     */
    override fun createRoom(roomName: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onCreateRoomFailed(NOT_LOGIN, NOT_LOGIN_DESC)
            return
        }
        coroutineScope.launch(Dispatchers.IO, block = createRoomTask(roomName, this@RtcClientImpl))
    }

    /**
     * Two paths: with a room token the conference join runs at once and skips the login and
     * room-id checks; without one, login and a room id are required and joinRoomTask does the work
     * on the IO dispatcher. mApplyJoinGroupSuccess is set back to false so onConnected rejoins the
     * group.
     */
    override fun joinRoom(roomConfig: RoomConfig) {
        this.roomConfig = roomConfig
        mApplyJoinGroupSuccess = false
        Const.setSDKType(roomConfig.sdkType)
        // Empty values leave the earlier session token and room id in place instead of clearing
        // them.
        if (roomConfig.sessionToken.length > 0) {
            MtAdapterTools.get().setSessionToken(roomConfig.sessionToken)
        }
        if (roomConfig.roomID.length > 0) {

            RoomManager.getInstance().setRoomId(roomConfig.roomID)
        }
        if (roomConfig.roomToken.length > 0) {
            joinRoom(roomConfig.roomToken)
        } else {
            if (!LoginManager.getInstance().checkLoginStatus()) {
                mRtcEventHandler?.onJoinRoomFailed(NOT_LOGIN, NOT_LOGIN_DESC)
                return
            }
            if (TextUtils.isEmpty(roomConfig.roomID)) {
                mRtcEventHandler?.onJoinRoomFailed(ILLEGAL_PARAMETER, "非法参数roomID is empty")
                return
            }
            LogUtil.d(TAG, "FineSDK Vision:" + RtcClient.getSdkVersion())
            coroutineScope.launch(Dispatchers.IO, block = joinRoomTask(roomConfig, this@RtcClientImpl))
        }
    }


    // 清空流列表后，将房间中已存在的流重新加入
    private fun completePrimaryRemoteStream() {
        if (!this::mConferenceClient.isInitialized) {
            return
        }
        if (mConferenceClient.info() == null) {
            return
        }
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
        synchronized(participantList){
            for (participant in participantList) {
                conferenceObserver.expandUserData(participant)
            }
        }
    }

    /**
     * Validates the token, makes sure the context and a new conference engine exist, and joins.
     * Its callbacks are where reconnect attempts are counted and ended.
     */
    private fun joinRoom(roomToken: String?) {
        // 参数校验
        if (TextUtils.isEmpty(roomToken)) {
            mRtcEventHandler?.onJoinRoomFailed(
                ILLEGAL_PARAMETER,
                ILLEGAL_PARAMETER_DESC
            )
            return
        }
        // Must precede join: mConferenceClient is lateinit and is assigned only by initEngin.
        initialize()

        // 加入房间
        mConferenceClient.join(roomToken, object : ActionCallback<ConferenceInfo> {
            override fun onSuccess(result: ConferenceInfo) {
                joinRoomSuccess(result)

                // A non-zero count means this join was a reconnect, so the count is cleared and
                // the old publications and subscriptions are rebuilt on the new connection.
                if (mCurrentReconnectCount != 0) {
                    mCurrentReconnectCount = 0
                    // 重新连接的情况下需要重新发布流
                    rePubSubWhenReconnected()
                }
            }

            // Trace with mMaxReconnectCount 3: reconnectServer raises the count to 1 and rejoins;
            // failures at counts 1 and 2 call reconnectServer again, and a failure at count 3 is
            // reported as onJoinRoomFailed. A failure on a first join (count 0) is reported at
            // once.
            override fun onFailure(error: OwtError?) {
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

    /**
     * Needs login and a non-empty chat room id; the join result arrives through RTM callbacks, not
     * from this call.
     */
    override fun joinChatRoom(roomConfig: ChatRoomConfig) {
        // 登录检测
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onJoinChatRoomFailed(
                NOT_LOGIN,
                NOT_LOGIN_DESC
            )
            return
        }

        // 参数检测
        if (roomConfig.getChatRoomID().isEmpty()) {
            mRtcEventHandler?.onJoinChatRoomFailed(
                ILLEGAL_PARAMETER,
                ILLEGAL_PARAMETER_DESC
            )
            return
        }

        rtmClient.joinChatRoom(roomConfig)
    }

    /**
     * Everything runs on the single worker thread, so the method returns before teardown ends. The
     * refresh timer stops and the handler hears onLeaveRoom before RoomManager is destroyed, so
     * room checks in later calls fail with NOT_JOIN_ROOM.
     */
    override fun leaveRoom() {
        LogUtil.d(TAG, "leaveRoom")
        callbackExecutor.execute {
            disposables.clear()
            ScreenSharingClient.stopScreen(context)
            mRtcEventHandler?.onLeaveRoom()

            RoomManager.destroyInstance()
            if (this::mConferenceClient.isInitialized) {
                // The observer is removed before leave so events from the closing session do not
                // reach the handler after onLeaveRoom.
                mConferenceClient.removeObserver(conferenceObserver)
                mConferenceClient.leave()
                mConferenceClient.onRoomDisconnected()
            }

            // Resetting the flag and un-initializing the context means the next initialize creates
            // a new audio device module and context.
            mContextHasInitialized = false
            ContextInitialization.create().unInitialize()

            // Both publications and their capturers and streams are released here, so a later
            // publish does not fail as a repeat.
            unPublish(VideoSourceType.CAMERA)
            unPublish(VideoSourceType.SCREEN_CAST)

            for (subscription in mStreamID2Subscription.values) {
                subscription.stop()
            }
            mStreamID2Subscription.clear()
        }
    }

    /**
     * Needs login and a joined room. Runs on the IO dispatcher: the access token is authorized
     * first, then the room is deleted, and the result callbacks fire on that IO thread.
     */
    override fun endRoom() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.endRoomFailed(NOT_LOGIN, NOT_LOGIN_DESC)
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.endRoomFailed(NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }
        coroutineScope.launch(Dispatchers.IO) {
            MtAdapterTools.get().authAccessToken()
            val response = MtAdapterTools.get().deleteRoom()
            if (response.isSuccess) {
                mRtcEventHandler?.endRoomSuccess()
            } else {
                mRtcEventHandler?.endRoomFailed(response.errorCode, response.errorMessage)
            }
        }
    }

    /**
     * Mutes the audio track of the camera publication on the server side. The capturer keeps
     * running; the result arrives through the publication callback.
     */
    override fun muteLocalAudioStream() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.muteLocalAudioStreamFailed(
                NOT_LOGIN,
                NOT_LOGIN_DESC
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.muteLocalAudioStreamFailed(
                NOT_JOIN_ROOM,
                NOT_JOIN_ROOM_DESC
            )
            return
        }
        if (mPublication == null) {
            mRtcEventHandler?.muteLocalAudioStreamFailed(
                NOT_PUBLISH, NOT_PUBLISH_DESC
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
                NOT_LOGIN,
                NOT_LOGIN_DESC
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.unmuteLocalAudioStreamFailed(
                NOT_JOIN_ROOM,
                NOT_JOIN_ROOM_DESC
            )
            return
        }
        if (mPublication == null) {
            mRtcEventHandler?.unmuteLocalAudioStreamFailed(
                NOT_PUBLISH,
                NOT_PUBLISH_DESC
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

    /**
     * Unlike the audio variant there is no publication check: with mPublication null the ?. call
     * skips the request and no callback fires. On success the camera capturer also stops, so the
     * device is released while muted.
     */
    override fun muteLocalVideoStream() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.muteLocalVideoStreamFailed(
                NOT_LOGIN,
                NOT_LOGIN_DESC
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.muteLocalVideoStreamFailed(
                NOT_JOIN_ROOM,
                NOT_JOIN_ROOM_DESC
            )
            return
        }
        mPublication?.mute(MediaConstraints.TrackKind.VIDEO, object : ActionCallback<Void?> {
            override fun onSuccess(result: Void?) {
                // Stops only the capturer; the stream and publication stay, so
                // unmuteLocalVideoStream can start capture again without republishing.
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

    /**
     * Mirrors muteLocalVideoStream: it unmutes the video track and, on success, restarts capture
     * with the capturer's own width, height and fps.
     */
    override fun unmuteLocalVideoStream() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.unmuteLocalVideoStreamFailed(
                NOT_LOGIN,
                NOT_LOGIN_DESC
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.unmuteLocalVideoStreamFailed(
                NOT_JOIN_ROOM,
                NOT_JOIN_ROOM_DESC
            )
            return
        }
        mPublication?.unmute(MediaConstraints.TrackKind.VIDEO, object : ActionCallback<Void?> {
            override fun onSuccess(result: Void?) {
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

    /**
     * Asks the server to switch a remote stream's audio off. Only callers for whom haveControl
     * holds may do this, and the stream must be in the current wrapper snapshot.
     */
    override fun muteRemoteAudioStream(streamId: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.muteRemoteAudioStreamFailed(
                streamId,
                NOT_LOGIN,
                NOT_LOGIN_DESC
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.muteRemoteAudioStreamFailed(
                streamId,
                NOT_JOIN_ROOM,
                NOT_JOIN_ROOM_DESC
            )
            return
        }
        if (!haveControl()) {
            mRtcEventHandler?.muteRemoteAudioStreamFailed(
                streamId,
                NEED_PERMISSION,
                NEED_PERMISSION_DESC
            )
            return
        }
        coroutineScope.launch(Dispatchers.IO) {
            // Only wrappers built for forwarded streams or screen shares with a sharer get a user
            // in completeStreamInfo, so mixed streams always end in NOT_FOUND_STREAM here.
            val targetRemote: RemoteStreamWrapper? = getRemoteStream()?.find { it.stream?.id() == streamId }
            val user : RemoteStreamWrapper.User? = targetRemote?.streamInfo?.user
            if (targetRemote == null || user == null) {
                mRtcEventHandler?.muteRemoteAudioStreamFailed(
                    streamId,
                    NOT_FOUND_STREAM,
                    NOT_FOUND_STREAM_DESC
                )
                return@launch
            }

            // false is the requested audio state; the success case sends no handler callback from
            // this method.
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


    /**
     * Same checks and lookup as muteRemoteAudioStream, but requests audio on (true) and reports
     * success as well as failure.
     */
    override fun unmuteRemoteAudioStream(streamId: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.unmuteRemoteAudioStreamFailed(streamId, NOT_LOGIN, NOT_LOGIN_DESC)
            return
        }

        if (TextUtils.isEmpty(RoomManager.getInstance().getRoomId())) {
            mRtcEventHandler?.unmuteRemoteAudioStreamFailed(streamId, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }

        if (!haveControl()) {
            mRtcEventHandler?.unmuteRemoteAudioStreamFailed(streamId, NEED_PERMISSION, NEED_PERMISSION_DESC)
            return
        }

        coroutineScope.launch(Dispatchers.IO) {
            val remoteStreamWrapper = getRemoteStream()?.find { it.stream?.id() == streamId }
            val user = remoteStreamWrapper?.getStreamInfo()?.getUser()

            if (remoteStreamWrapper == null || user == null) {
                mRtcEventHandler?.unmuteRemoteAudioStreamFailed(streamId,
                    NOT_FOUND_STREAM,
                    NOT_FOUND_STREAM_DESC)
                return@launch
            }

            val response = MtAdapterTools.get().postRoomStreamAudioStatus(streamId, true)
            if (response.isSuccess) {
                mRtcEventHandler?.unmuteRemoteAudioStreamSuccess(streamId)
            } else {
                mRtcEventHandler?.unmuteRemoteAudioStreamFailed(streamId,
                    response.errorCode,
                    response.errorMessage)
            }
        }
    }

    /**
     * One method for both directions: the server receives the wanted video state, which is the
     * inverse of mute, while the callbacks echo mute back.
     */
    override fun muteRemoteVideoStream(streamId: String, mute: Boolean) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.muteRemoteVideoStreamFailed(streamId, mute, NOT_LOGIN, NOT_LOGIN_DESC)
            return
        }

        if (TextUtils.isEmpty(RoomManager.getInstance().getRoomId())) {
            mRtcEventHandler?.muteRemoteVideoStreamFailed(streamId, mute, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }

        if (!haveControl()) {
            mRtcEventHandler?.muteRemoteVideoStreamFailed(streamId, mute, NEED_PERMISSION, NEED_PERMISSION_DESC)
            return
        }

        coroutineScope.launch(Dispatchers.IO) {
            val remoteStreamWrapper = getRemoteStream()?.find { it.stream?.id() == streamId }
            val user = remoteStreamWrapper?.getStreamInfo()?.getUser()
            if (remoteStreamWrapper == null || user == null) {
                mRtcEventHandler?.muteRemoteVideoStreamFailed(streamId,
                    mute,
                    NOT_FOUND_STREAM,
                    NOT_FOUND_STREAM_DESC)
                return@launch
            }

            val response = MtAdapterTools.get().postRoomStreamVideoStatus(streamId, !mute)

            if (response.isSuccess) {
                mRtcEventHandler?.muteRemoteVideoStreamSuccess(streamId, mute)
            } else {
                mRtcEventHandler?.muteRemoteVideoStreamFailed(streamId,
                    mute,
                    response.errorCode,
                    response.errorMessage)
            }
        }
    }

    /**
     * Locked on this instance so two publish calls cannot both pass the repeat check. Each source
     * type has its own stream, capturer and publication, and both success and failure are reported
     * through onPublishSuccess or onPublishFailed.
     */
    @Synchronized
    override fun publish(videoSourceType: VideoSourceType, streamConfiguration: LocalStreamConfiguration?) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onPublishFailed(videoSourceType, NOT_LOGIN, NOT_LOGIN_DESC)
            return
        }

        if (TextUtils.isEmpty(RoomManager.getInstance().getRoomId())) {
            mRtcEventHandler?.onPublishFailed(videoSourceType, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }

        // A null configuration falls back to defaults for building the stream, but only the
        // original argument is stored on success.
        val localStreamConfiguration: LocalStreamConfiguration = streamConfiguration ?: LocalStreamConfiguration()

        when (videoSourceType) {
            VideoSourceType.CAMERA -> {
                if (mLocalStream != null) {
                    mRtcEventHandler?.onPublishFailed(videoSourceType, REPEAT_PUBLISH, REPEAT_PUBLISH_DESC)
                    return
                }

                // Video capture is set up only when the camera permission is granted and the
                // configuration asks for video; otherwise the stream may be audio only.
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && localStreamConfiguration.option.publishVideo
                    && videoSourceType == VideoSourceType.CAMERA
                ) {
                    // The capturer is always created at 1920x1080 and 30 fps, with the lens taken
                    // from the isFront flag on the CAMERA constant; the stream's output size and
                    // rate come from setOutputFormat below.
                    videoCapturer = OwtVideoCapturer.create(1920,
                        1080,
                        30,
                        true,
                        videoSourceType.isFront)
                }

                // Cleared first so a stream from an earlier publish never leaves audio enabled
                // when permission or configuration now say no.
                audioTrackConstraints = null
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    && localStreamConfiguration.option.publishAudio
                ) {
                    audioTrackConstraints = MediaConstraints.AudioTrackConstraints()
                }
                // A stream needs at least one track. Example: RECORD_AUDIO denied and publishVideo
                // false leave both null, and the call fails with CREATE_STREAM_FAIL.
                if (audioTrackConstraints == null && videoCapturer == null) {
                    mRtcEventHandler?.onPublishFailed(videoSourceType, CREATE_STREAM_FAIL, CREATE_STREAM_FAIL_DESC)
                    return  // Stop further execution
                }

                // Stored before the publish request returns; from here on a second camera publish
                // is refused as a repeat until unPublish runs.
                mLocalStream = LocalStream(videoCapturer, audioTrackConstraints)
                mLocalStream!!.setOutputFormat(localStreamConfiguration.resolution.width,
                    localStreamConfiguration.resolution.height,
                    localStreamConfiguration.frame.fps)

                // When video is not merged, the local stream starts muted, and the success
                // callback also mutes the publication's video track.
                mLocalStream!!.isMuted = !localStreamConfiguration.option.mergeVideo

                // Applies the requested send mode before publishing so it is in effect when the
                // connection is set up.
                setMode(videoSourceType, localStreamConfiguration.sendMode)

                LogUtil.d(TAG, "publish mLocalStream = ${GsonUtil.toJson(mLocalStream)}")
                // The publish options come from LocalStreamInternalConfig.pubLocalOption, not from
                // the caller's configuration, which only shapes the stream itself.
                mConferenceClient.publish(mLocalStream, LocalStreamInternalConfig.pubLocalOption,
                    object : ActionCallback<Publication> {
                        override fun onSuccess(result: Publication?) {
                            LogUtil.d(TAG, "publish onSuccess $videoSourceType")
                            mPublication?.stop()
                            mPublication = result
                            // Stores the argument as given, which may be null;
                            // rePubSubWhenReconnected then has nothing to republish with.
                            mLocalOption = streamConfiguration
                            mRtcEventHandler?.onPublishSuccess(videoSourceType, result!!.id())
                            // Audio and video that are not merged start out muted on the server,
                            // so the stream is published but silent or blank until the matching
                            // unmute call.
                            if (!localStreamConfiguration.option.mergeAudio) {
                                mPublication?.mute(MediaConstraints.TrackKind.AUDIO, AudioMuteCallback(this@RtcClientImpl))

                            }
                            if (!localStreamConfiguration.option.mergeVideo) {
                                mPublication?.mute(MediaConstraints.TrackKind.VIDEO, VideoMuteCallback(this@RtcClientImpl))
                            }
                        }

                        override fun onFailure(error: OwtError) {
                            LogUtil.d(TAG,
                                "publish onFailure $videoSourceType" + "errorCode = ${error.errorCode}" +
                                        "errorMessage = ${error.errorMessage}")
                            // Releases the stream and capturer so the caller can retry without
                            // REPEAT_PUBLISH.
                            unPublish(VideoSourceType.CAMERA)
                            mRtcEventHandler?.onPublishFailed(videoSourceType,
                                error.errorCode.toString(),
                                error.errorMessage)
                        }
                    })
            }

            // A screen cast needs a MediaProjection in the configuration; the stream has only a
            // video track, and its capturer also runs at 1920x1080.
            VideoSourceType.SCREEN_CAST -> {
                if (mScreenStream != null) {
                    mRtcEventHandler?.onPublishFailed(videoSourceType, REPEAT_PUBLISH, REPEAT_PUBLISH_DESC)
                    return
                }

                localStreamConfiguration.mediaProjection.let {
                    if (it != null) {
                        // When the system stops the projection, the screen-sharing service is
                        // stopped and the handler gets onPublishFailed with code USER_STOPPED; the
                        // publication itself is left to the caller to remove.
                        screenCapturer = OwtMediaProjectionCapturer(it, 1920, 1080, object : MediaProjection.Callback() {
                            override fun onStop() {
                                super.onStop()
                                LogUtil.d(TAG, "System stop button clicked - stopping screen share")
                                ScreenSharingClient.stopScreen(context)
                                mRtcEventHandler?.onPublishFailed(VideoSourceType.SCREEN_CAST, "USER_STOPPED", "Screen share stopped by user via system button")
                            }
                        })
                    } else {
                        mRtcEventHandler?.onPublishFailed(videoSourceType, ILLEGAL_PARAMETER, ILLEGAL_PARAMETER_DESC)
                        return
                    }
                }
                // Audio constraints are null, so any screen-cast sound reaches the conference
                // through the microphone track, where onWebRtcAudioRecordSamplesReady places
                // captured audio.
                mScreenStream = LocalStream(screenCapturer, null)
                mScreenStream!!.setOutputFormat(localStreamConfiguration.resolution.width,
                    localStreamConfiguration.resolution.height,
                    localStreamConfiguration.frame.fps)

                setMode(videoSourceType, localStreamConfiguration.sendMode)

                // Routes recorded microphone samples through onWebRtcAudioRecordSamplesReady for
                // the life of the screen cast; unPublish(SCREEN_CAST) removes the callback again.
                mLegacyAudioDeviceModule?.setSamplesReadyCallback(this)


                mConferenceClient.publish(mScreenStream, LocalStreamInternalConfig.pubLocalOption,
                    object : ActionCallback<Publication> {
                        override fun onSuccess(result: Publication?) {
                            mScreenPublication?.stop()
                            mScreenPublication = result
                            mScreenOption = streamConfiguration
                            mRtcEventHandler?.onPublishSuccess(videoSourceType, result!!.id())
                        }

                        override fun onFailure(error: OwtError) {
                            // Releases the screen stream and capturer so a retry is not rejected
                            // as a repeat.
                            unPublish(VideoSourceType.SCREEN_CAST)
                            mRtcEventHandler?.onPublishFailed(videoSourceType,
                                error.errorCode.toString(),
                                error.errorMessage)
                        }
                    })
            }

            else -> {}
        }
    }


    /**
     * Needs login, a joined room and a camera capturer; the switch itself reports no success
     * callback from here.
     */
    override fun switchCamera() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onSwitchCameraFailed(
                NOT_LOGIN,
                NOT_LOGIN_DESC
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().getRoomId())) {
            mRtcEventHandler?.onSwitchCameraFailed(
                NOT_JOIN_ROOM,
                NOT_JOIN_ROOM_DESC
            )
            return
        }
        if (videoCapturer == null) {
            mRtcEventHandler?.onSwitchCameraFailed(
                NOT_FOUND_STREAM,
                NOT_FOUND_STREAM_DESC,
            )
            return
        }
        videoCapturer?.switchCamera()
    }

    /**
     * Stop publishing.
     */
    override fun unPublishLocal() {
        unPublish(VideoSourceType.CAMERA)
    }

    /**
     * Stop publishing by video source type.
     */
    fun unPublish(videoSourceType: VideoSourceType) {
        // Releases in a set order for each source: the publication stops, then the capturer stops
        // and is dropped, then the stream is disposed. It accepts already-empty state, so calling
        // it twice does nothing the second time.
        when (videoSourceType) {
            VideoSourceType.CAMERA -> {
                mPublication?.stop()
                mPublication = null
                videoCapturer?.stopCapture()
                videoCapturer?.dispose()
                videoCapturer = null
                mLocalStream?.dispose()
                mLocalStream = null
            }

            VideoSourceType.SCREEN_CAST -> {
                mScreenPublication?.stop()
                mScreenPublication = null
                screenCapturer?.stopCapture()
                screenCapturer = null
                mScreenStream?.dispose()
                mScreenStream = null
                // On Android Q and later this also removes the callback that initialize installed,
                // so recorded samples stop passing through this instance after a screen cast ends.
                mLegacyAudioDeviceModule?.setSamplesReadyCallback(null)
            }
        }
    }

    /**
     * Subscribes to one remote stream with options chosen by the wrapper's stream type. Checks run
     * in order: login, joined room, not already subscribed, stream present in the current
     * snapshot.
     */
    override fun subscribe(subscribeStreamOptions: SubscribeStreamOptions) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onSubscribeFailed(
                subscribeStreamOptions.streamID,
                NOT_LOGIN,
                NOT_LOGIN_DESC
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().getRoomId())) {
            mRtcEventHandler?.onSubscribeFailed(
                subscribeStreamOptions.streamID,
                NOT_JOIN_ROOM,
                NOT_JOIN_ROOM_DESC
            )
            return
        }
        // The check uses only completed subscriptions; two calls made before the first
        // subscription succeeds both pass it.
        if (mStreamID2Subscription.containsKey(subscribeStreamOptions.streamID)) {
            mRtcEventHandler?.onSubscribeFailed(
                subscribeStreamOptions.streamID,
                SUBSCRIBE_REPEAT,
                SUBSCRIBE_REPEAT_DESC,
            )
            return
        }
        // Looked up in a copy of the wrapper list, so a stream that ends during this call is still
        // subscribed with the wrapper found here.
        val streamWrapper: RemoteStreamWrapper? =
            getRemoteStream()?.firstOrNull { it.stream?.id() == subscribeStreamOptions.streamID }
        if (streamWrapper == null) {
            mRtcEventHandler?.onSubscribeFailed(
                subscribeStreamOptions.streamID,
                NOT_FOUND_STREAM,
                NOT_FOUND_STREAM_DESC,
            )
            return
        }
        val remoteStream: RemoteStream? = streamWrapper?.stream
        // Specify the resolution of stream to be subscribed.
        val subscribeStreamType: StreamType? = streamWrapper?.streamType
        // A resolution is requested only when the options carry one; otherwise the server's
        // default size is used.
        val videoSubOption = VideoSubscriptionConstraints.builder()
        subscribeStreamOptions.resolution?.let {
            videoSubOption.setResolution(it.width, it.height)
        }
        var videoSubOpt = videoSubOption.build()
        // Audio subscription accepts OPUS first and PCMU second; it is attached only where audio
        // is subscribed.
        val audioSubOpt = AudioSubscriptionConstraints.builder()
            .addCodec(AudioCodecParameters(AudioCodec.OPUS))
            .addCodec(AudioCodecParameters(AudioCodec.PCMU))
            .build()
        var subOpt: SubscribeOptions.Builder? = null;
        // Choose the audio/video options by stream type.
        when (subscribeStreamType) {
            // Screen streams are subscribed as video only: the first builder flag is audio and the
            // second is video, matching the branches below.
            StreamType.STREAM_SCREEN_TYPE -> {
                subOpt = SubscribeOptions.builder(false, true)
            }

            // Normal streams get both tracks, with H264 added to the video codecs, so the video
            // options are rebuilt after the codec is added.
            StreamType.STREAM_NORMAL_TYPE -> {
                videoSubOption.addCodec(VideoCodecParameters(VideoCodec.H264))
                videoSubOpt = videoSubOption.build()
                subOpt = SubscribeOptions.builder(true, true).setAudioOption(audioSubOpt)
            }

            else -> {
                // All other types read the stream's source-info JSON to see which media it
                // carries; !! means the JSON must parse to a bean.
                val fromJson = GsonUtil.json2Bean(
                    remoteStream?.streamSourceInfoJsonFormat.toString(),
                    WillStreamInfoBean::class.java
                )!!
                // Example: source info with audio and no video gives builder(true, false), an
                // audio-only subscription with the OPUS and PCMU options.
                subOpt = when {
                    fromJson.media.audio != null && fromJson.media.video != null -> {
                        SubscribeOptions.builder(true, true).setAudioOption(audioSubOpt)
                    }

                    fromJson.media.audio != null -> {
                        SubscribeOptions.builder(true, false).setAudioOption(audioSubOpt)
                    }

                    fromJson.media.video != null -> {
                        SubscribeOptions.builder(false, true)
                    }

                    else -> {
                        SubscribeOptions.builder(false, false)
                    }
                }
            }
        }
        // The video constraints are attached even when video is not subscribed.
        val subOption = subOpt?.setVideoOption(videoSubOpt)?.build()
        // Subscribe to the remote stream.
        mConferenceClient.subscribe(
            remoteStream,
            subOption,
            object : ActionCallback<Subscription> {
                override fun onSuccess(subscription: Subscription?) {
                    LogUtil.d(
                        TAG,
                        "subscribe onSuccess: ${streamWrapper.streamType} ${remoteStream?.id()}"
                    )
                    // Remember the subscription and its options by stream ID.
                    mStreamID2Subscription[remoteStream!!.id()] = subscription!!;
                    mStreamID2RetrySub[remoteStream.id()] = subscribeStreamOptions
                    mRtcEventHandler?.onSubscribeSuccess(remoteStream, subscription.id)
                }

                override fun onFailure(error: OwtError?) {
                    LogUtil.e(
                        TAG,
                        "Failed to subscribe: " +
                                "SubscribeType=${streamWrapper?.streamType} " +
                                "errorMessage=${error?.errorMessage}" +
                                "errorCode=${error?.errorCode}"
                    )
                    // The server's not-joined message gets its own code and text for the caller
                    // instead of the raw error.
                    if ("Participant has NOT joined" == error?.errorMessage) {
                        mRtcEventHandler?.onSubscribeFailed(
                            subscribeStreamOptions.streamID,
                            "9007",
                            "leave room"
                        )
                        return
                    } else {
                        mRtcEventHandler?.onSubscribeFailed(
                            streamWrapper?.stream?.id()!!,
                            error?.errorCode!!.toString(),
                            error?.errorMessage ?: ""
                        )
                    }
                    LogUtil.d(
                        TAG,
                        "subscribe stream id = ${streamWrapper?.stream?.id() ?: null} failed"
                    )
                }
            })
    }

    /**
     * The stream must still appear in the wrapper snapshot; a subscription for a stream already
     * removed from that list is reported as not found. The saved retry options stay, so
     * resubscribe paths can reuse them.
     */
    override fun unSubscribe(streamID: String) {
        val streamWrapper = getRemoteStream()?.firstOrNull { it.stream?.id() == streamID }
        if (streamWrapper == null) {
            mRtcEventHandler?.unSubscribeFailed(streamID, "0", "not found streamID = $streamID")
            return
        }
        val subscription: Subscription? = mStreamID2Subscription[streamID]
        if (subscription == null) {
            mRtcEventHandler?.unSubscribeFailed(
                streamID,
                "0",
                "the streamID = $streamID not subscribe"
            )
            return
        }
        // Success is reported right after stop, without waiting on the server; the map entry is
        // removed afterwards so the stream can be subscribed again.
        subscription?.stop()
        mRtcEventHandler?.unSubscribeSuccess(streamID)
        mStreamID2Subscription.remove(streamID)
    }

    /**
     * Changes the requested size of an existing subscription; the stream must have a live
     * subscription in mStreamID2Subscription.
     */
    override fun switchSubscriptionResolution(streamID: String, resolution: RESOLUTION) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onSwitchResolutionFailed(
                streamID,
                NOT_LOGIN,
                NOT_LOGIN_DESC
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().getRoomId())) {
            mRtcEventHandler?.onSwitchResolutionFailed(
                streamID,
                NOT_JOIN_ROOM,
                NOT_JOIN_ROOM_DESC
            )
            return
        }
        val subscription: Subscription? = mStreamID2Subscription[streamID]
        if (subscription == null) {
            mRtcEventHandler?.onSwitchResolutionFailed(
                streamID,
                NOT_FOUND_STREAM,
                NOT_FOUND_STREAM_DESC,
            )
            return
        }
        // Only width and height are set, taken straight from the RESOLUTION value, so the server
        // may deliver any frame rate it chooses.
        val subOpt = Subscription.VideoUpdateOptions()
        // Set the requested resolution.
        subOpt.resolutionWidth = resolution.width
        subOpt.resolutionHeight = resolution.height

        subscription.applyOptions(subOpt, object : ActionCallback<Void> {
            override fun onSuccess(result: Void?) {

                LogUtil.d(TAG, "switchSubscriptionResolution success: streamID=$streamID resolution=${resolution.width}x${resolution.height}")
                mRtcEventHandler?.onSwitchResolutionSuccess(streamID)
            }

            override fun onFailure(error: OwtError?) {

                LogUtil.e(TAG, "switchSubscriptionResolution failed: streamID=$streamID error=${error?.errorMessage}")
                mRtcEventHandler?.onSwitchResolutionFailed(
                    streamID,
                    error?.errorCode?.toString() ?: "",
                    error?.errorMessage ?: ""
                )
            }
        })
    }

    /**
     * Returns the conference's own participant list, not a copy, so fields written by
     * expandUserData and completeStreamInfo are visible to every holder.
     */
    override fun getParticipants(): MutableList<Participant>? {
        if (!::mConferenceClient.isInitialized) {
            return null
        }
        if (mConferenceClient.info() == null) {
            return null
        }
        return mConferenceClient.info().getParticipants()
    }

    override fun getRemoteStream(): MutableList<RemoteStreamWrapper>? {
        // This returns a read-only copy of the list taken under the lock, so later changes to the
        // list do not show through it.
        synchronized(streamLock) {
            return Collections.unmodifiableList(ArrayList(conferenceStreamWrapperList))
        }
    }

    /**
     * Needs login and a joined room; the request runs on the IO dispatcher and
     * setVoiceActiveStatusBlock reports its own result.
     */
    override fun setVoiceActiveStatus(active: Boolean) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.setVoiceActiveStatusFailed(
                NOT_LOGIN,
                NOT_LOGIN_DESC
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().getRoomId())) {
            mRtcEventHandler?.setVoiceActiveStatusFailed(
                NOT_JOIN_ROOM,
                NOT_JOIN_ROOM_DESC
            )
            return
        }
        coroutineScope.launch(Dispatchers.IO) {
            setVoiceActiveStatusBlock(active)
        }
    }

    // 请求视频抽象布局
    override fun getRoomVideoLayout() {
        // Needs login and a joined room. Only the success callback is sent from here, so an
        // exception from the request ends the coroutine without a failure callback.
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.getRoomVideoLayoutFailed(NOT_LOGIN, NOT_LOGIN_DESC)
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.getRoomVideoLayoutFailed(NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }
        // The success callback runs on an IO dispatcher thread, so handlers that touch UI must
        // switch threads themselves.
        coroutineScope.launch(Dispatchers.IO) {
            val roomVideoLayout: List<VoiceLayout> = MtAdapterTools.get().getRoomVideoLayout()
            mRtcEventHandler?.getRoomVideoLayoutSuccess(roomVideoLayout)
        }
    }

    // 开始录制
    override fun startRecording() {
        // Starts recording the mixed stream. Only callers for whom haveControl holds may do this.
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.startRecordingFailed(NOT_LOGIN, NOT_LOGIN_DESC)
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.startRecordingFailed(NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }
        if (!haveControl()) {
            mRtcEventHandler?.startRecordingFailed(NEED_PERMISSION, NEED_PERMISSION_DESC)
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.startRecordingFailed(NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }
        coroutineScope.launch(Dispatchers.IO) {
            val remoteStreams = getRemoteStream()
            // MIX is the mixed stream whose id ends with common; live and other mixed streams are
            // not used for recording.
            val mixStream = remoteStreams?.find { it.streamType == StreamType.MIX }
            if (mixStream != null && !TextUtils.isEmpty(mixStream.stream?.id())
            ) {
                val startRecording = MtAdapterTools.get().postStartRecording(
                    mixStream.stream!!.id(),
                    mixStream.stream!!.id(),
                )
                if (startRecording.isSuccess) {
                    // The record id returned by the server is kept in RoomManager, so
                    // createRoomInfo reports it until stopRecording clears it.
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
        // Stops recording after checking that some mixed stream has been seen; the stop request
        // itself names no stream.
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.stopRecordingFailed(NOT_LOGIN, NOT_LOGIN_DESC)
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.stopRecordingFailed(NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }
        if (!haveControl()) {
            mRtcEventHandler?.stopRecordingFailed(NEED_PERMISSION, NEED_PERMISSION_DESC)
            return
        }
        coroutineScope.launch(Dispatchers.IO) {
            // StreamDataProvider holds the last mixed stream passed to completeStreamInfo,
            // whichever of the mixed types it was.
            val remoteStream: RemoteStream? = StreamDataProvider.getStreamData().remoteStream
            if (TextUtils.isEmpty(remoteStream?.id())) {
                mRtcEventHandler?.stopRecordingFailed("0", "stream id is null")
            } else {
                //停止录制
                val stopRecording = MtAdapterTools.get().postStopRecording()
                if (stopRecording.isSuccess) {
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

    /**
     * Applies a new resolution and frame rate to a running local stream and records them in the
     * saved configuration used by reconnects.
     */
    override fun resetPublishConfiguration(
        videoSourceType: VideoSourceType, streamConfiguration: LocalStreamConfiguration
    ) {
        val targetStream = when (videoSourceType) {
            VideoSourceType.CAMERA -> mLocalStream
            VideoSourceType.SCREEN_CAST -> mScreenStream
        }
        val targetConfiguration = when (videoSourceType) {
            VideoSourceType.CAMERA -> mLocalOption
            VideoSourceType.SCREEN_CAST -> mScreenOption
        }
        // The saved option is only updated when one exists, which is the case after a publish with
        // a non-null configuration. Widths map to known RESOLUTION values; any other width is
        // stored as 960x540.
        targetConfiguration?.resolution = streamConfiguration.resolution.width.let {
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
        // Frame rates other than 15, 30 and 60 are stored as 30; example: 24 fps is saved as
        // FPS_30.
        targetConfiguration?.frame = streamConfiguration.frame.fps.let {
            when (it) {
                15 -> FRAME_RATE.FPS_15
                30 -> FRAME_RATE.FPS_30
                60 -> FRAME_RATE.FPS_60
                else -> {
                    FRAME_RATE.FPS_30
                }
            }
        }
        // The stream gets the raw values, not the mapped ones; example: width 1024 is applied as
        // 1024 while 960x540 is what a reconnect will reuse.
        targetStream?.setOutputFormat(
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
            mRtcEventHandler?.onInviteUserFailed(users, NOT_LOGIN, NOT_LOGIN_DESC)
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onInviteUserFailed(users, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onInviteUserFailed(users, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }
        if (users.isEmpty()) {
            mRtcEventHandler?.onInviteUserFailed(users, ILLEGAL_PARAMETER, "非法参数users is Empty ")
            return
        }
        // The last argument false marks an invitation; cancelInviteUser sends the same request
        // with true. Replies arrive through onInviteResponse.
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
            mRtcEventHandler?.onCancelInviteUserFailed(users, NOT_LOGIN, NOT_LOGIN_DESC)
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onCancelInviteUserFailed(users, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onCancelInviteUserFailed(users, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }
        if (users.isEmpty()) {
            mRtcEventHandler?.onCancelInviteUserFailed(users, ILLEGAL_PARAMETER, "非法参数users is Empty ")
            return
        }
        // Sends the room topic where inviteUser sends the room name.
        rtmClient.inviteUserJoinMeet(
            RoomManager.getInstance().groupId,
            RoomManager.getInstance().groupCid,
            RoomManager.getInstance().roomId,
            RoomManager.getInstance().topic,
            users,
            true
        )
    }


    /**
     * Asks to join the group behind the room already joined; the room id must equal RoomManager's,
     * and the answer arrives in onApplyResponse.
     */
    override fun applyJoin(roomId: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onApplyJoinFailed(roomId, NOT_LOGIN, NOT_LOGIN_DESC)
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onApplyJoinFailed(roomId, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onApplyJoinFailed(roomId, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }
        if (TextUtils.isEmpty(roomId)) {
            mRtcEventHandler?.onApplyJoinFailed(roomId, ILLEGAL_PARAMETER, "非法参数roomId = $roomId")
            return
        }
        // Any other room id fails with a fixed code, so applications only ever target the current
        // room.
        if (roomId != RoomManager.getInstance().roomId) {
            mRtcEventHandler?.onApplyJoinFailed(roomId, "10001", "join room not called")
            return
        }
        // An empty passcode is sent; onConnected's retry uses the passcode from roomConfig
        // instead.
        rtmClient.joinGroup(
            RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid, ""
        )
    }

    //设置分配主讲人
    override fun setHost(cid: String, uid: String) {
        // Hands the host role to another user; both ids must be non-empty. The outcome arrives
        // through onRoomOwnerChange or onRoomOwnerChangeFailed.
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onSetHostFailed(cid, uid, NOT_LOGIN, NOT_LOGIN_DESC)
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onSetHostFailed(cid, uid, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.onSetHostFailed(cid, uid, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }
        if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(uid)) {
            // setOwner takes uid before cid, the reverse of this method's parameters; the empty
            // last argument sends no role, unlike regainHost.
            rtmClient.setOwner(
                RoomManager.getInstance().groupId,
                RoomManager.getInstance().groupCid,
                uid,
                cid,
                ""
            )
        } else {
            mRtcEventHandler?.onSetHostFailed(cid, uid, ILLEGAL_PARAMETER, "非法参数cid = $cid uid = $uid")
        }
    }


    /**
     * Lets the room's initiator take the host role back.
     */
    override fun regainHost() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                onRegainHostFailed(NOT_LOGIN, NOT_LOGIN_DESC)
            }
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onRegainHostFailed(NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            }

            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onRegainHostFailed(NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            }
            return
        }
        // The request is refused unless the initiator recorded for the room equals the uid of the
        // last logged-in user. Otherwise the server is asked to make that user owner with the
        // "CREATOR" role.
        if (!TextUtils.equals(
                RoomManager.getInstance().initiator,
                LoginManager.getInstance().lastLogedUser.m_sUid
            )
        ) {
            mRtcEventHandler?.apply {
                onRegainHostFailed(NEED_PERMISSION, NEED_PERMISSION_DESC)
            }
            return
        }
        rtmClient.setOwner(
            RoomManager.getInstance().groupId,
            RoomManager.getInstance().groupCid,
            LoginManager.getInstance().lastLogedUser.m_sUid,
            LoginManager.getInstance().lastLogedUser.m_sCid,
            "CREATOR"
        )
    }

    /**
     * Changes one permission for a list of users; requires a non-empty list and control of the
     * room. Changes come back through onRoomUserAttributeChange.
     */
    override fun setParticipantPower(
        user: List<GroupUserBaseInfo>,
        type: RoomUserPermission,
        value: Int
    ) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                onSetParticipantPowerFailed(user, NOT_LOGIN, NOT_LOGIN_DESC)
            }
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onSetParticipantPowerFailed(user, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            }
            return
        }
        if (user.isEmpty()) {
            mRtcEventHandler?.apply {
                onSetParticipantPowerFailed(user, ILLEGAL_PARAMETER, "非法参数targetUserList is empty")
            }
            return
        }
        if (!haveControl()) {
            mRtcEventHandler?.apply {
                onSetParticipantPowerFailed(user, NEED_PERMISSION, NEED_PERMISSION_DESC)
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

    /**
     * Sends a group text message to the current room's group; empty content fails with
     * SEND_EMPTY_MESSAGE. Delivery state arrives through onMessageStatusChange and onSendMessage.
     */
    override fun sendTextMessage(content: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                onSendTextMessageFailed(NOT_LOGIN, NOT_LOGIN_DESC)
            }
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onSendTextMessageFailed(NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            }
            return
        }
        if (TextUtils.isEmpty(content)) {
            mRtcEventHandler?.apply {
                onSendTextMessageFailed(SEND_EMPTY_MESSAGE, SEND_EMPTY_MESSAGE_DESC)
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

    /**
     * Validates the participant id, then kickOutParticipantJob does the request on the IO
     * dispatcher and reports the result.
     */
    override fun kickOutParticipant(participantID: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                onKickOutParticipantFailed(
                    participantID,
                    NOT_LOGIN,
                    NOT_LOGIN_DESC
                )
            }
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onKickOutParticipantFailed(participantID, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            }
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onKickOutParticipantFailed(participantID, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            }
            return
        }
        if (TextUtils.isEmpty(participantID)) {
            mRtcEventHandler?.apply {
                onKickOutParticipantFailed(participantID, ILLEGAL_PARAMETER, "非法参数participantID is $participantID")
            }
            return
        }
        coroutineScope.launch(Dispatchers.IO) {
            kickOutParticipantJob(participantID, this@RtcClientImpl)
        }
    }

    /**
     * Changes a room-wide setting through the RTM group settings; requires control of the room.
     * The change is reported back through onRoomAttributeChange.
     */
    override fun setRoomAttr(type: RoomPermission, value: Int, actMode: Int) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                onSetRoomAttrFailed(
                    type,
                    value,
                    NOT_LOGIN,
                    NOT_LOGIN_DESC
                )
            }
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onSetRoomAttrFailed(type, value, NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            }
            return
        }
        if (!haveControl()) {
            mRtcEventHandler?.apply {
                onSetRoomAttrFailed(type, value, NEED_PERMISSION, NEED_PERMISSION_DESC)
            }
            return
        }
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

    /**
     * Answers a join application for the current group; only callers for whom haveControl holds
     * may accept or reject.
     */
    override fun applyJoinGroupResponse(agree: Boolean, uid: String, ucid: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                applyJoinGroupResponseFailed(NOT_LOGIN, NOT_LOGIN_DESC)
            }
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                applyJoinGroupResponseFailed(NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            }
            return
        }
        if (!haveControl()) {
            mRtcEventHandler?.apply {
                applyJoinGroupResponseFailed(NEED_PERMISSION, NEED_PERMISSION_DESC)
            }
            return
        }
        rtmClient.applyJoinGroupRespons(
            agree, RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid,
            uid, ucid
        )
    }

    /**
     * Cancels the coroutine scope first, so pending and later launched tasks stop, then queues
     * leaveRoom. shutdown still runs that queued teardown, which can finish after
     * rtmClient.destroy returns. The instance cannot run coroutine-based calls afterwards.
     */
    fun destroy() {
        coroutineScope.cancel()
        leaveRoom()
        callbackExecutor.shutdown()
        rtmClient.destroy()
    }

    /**
     * Renders the camera stream into the view; with no local stream the handler is told, and the
     * attach call is then skipped.
     */
    override fun attachLocal(renderer: SurfaceViewRenderer) {
        if (mLocalStream == null) {
            mRtcEventHandler?.apply {
                attachLocalFailed(NOT_FOUND_STREAM, NOT_FOUND_STREAM_DESC)
            }
        }
        mLocalStream?.attach(renderer)
    }

    /**
     * Reads stored group messages for the current room's group, paged by page and count and
     * limited by endTime.
     */
    override fun getRoomMessage(
        page: Int,
        count: Int,
        endTime: Long
    ): List<MsgStruct> {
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

    /**
     * Runs on Dispatchers.Default, since no dispatcher is named and the scope has none;
     * changeRoomVideoLayoutJob does the checks and reports the result.
     */
    override fun changeRoomVideoLayout(
        voiceLayout: VoiceLayout?,
        settleStream: Map<String, UserStreamInfo>?
    ) {
        coroutineScope.launch {
            changeRoomVideoLayoutJob(voiceLayout, settleStream, this@RtcClientImpl)
        }
    }

    /**
     * Restarts a capturer with its own stored width, height and fps; does nothing when that
     * capturer does not exist.
     */
    override fun startCapture(type: VideoSourceType) {
        when (type) {
            VideoSourceType.CAMERA -> {
                videoCapturer?.apply {
                    startCapture(
                        width,
                        height,
                        fps
                    )
                }
            }
            VideoSourceType.SCREEN_CAST -> {
                screenCapturer?.apply {
                    startCapture(
                        width,
                        height,
                        fps
                    )
                }
            }
            else -> {
            }
        }
    }

    /**
     * Stops capture but keeps the capturer and stream, so startCapture can resume them.
     */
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

    /**
     * Needs login, a joined room and control of the room; the job runs on Dispatchers.Default and
     * reports its own result.
     */
    override fun setMixStreamPollPeriod(period: PollPeriod) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                onSetMixStreamPollPeriodFailed(
                    period,
                    NOT_LOGIN,
                    NOT_LOGIN_DESC
                )
            }
            return
        }

        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.apply {
                onSetMixStreamPollPeriodFailed(
                    period,
                    NOT_JOIN_ROOM,
                    NOT_JOIN_ROOM_DESC
                )
            }
            return
        }
        if (!haveControl()) {
            mRtcEventHandler?.apply {
                onSetMixStreamPollPeriodFailed(
                    period,
                    NEED_PERMISSION,
                    NEED_PERMISSION_DESC
                )
            }
            return
        }

        coroutineScope.launch {
            setMixStreamPollPeriodJob(period, this@RtcClientImpl)
        }
    }

    /**
     * Returns null after reporting NOT_LOGIN; otherwise the department members come straight from
     * the RTM client.
     */
    override fun getDepartmentData(id: String): List<IRosterBase>? {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                getDepartmentDataFailed(id, NOT_LOGIN, NOT_LOGIN_DESC)
            }
            return null
        }
        return rtmClient.getDepartmentMember(id)
    }

    /**
     * Reports failures through getDepartmentDataFailed, the same callback as getDepartmentData.
     */
    override fun getDepartmentNumber(id: String, path: String): Int? {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.apply {
                getDepartmentDataFailed(id, NOT_LOGIN, NOT_LOGIN_DESC)
            }
            return null
        }
        return rtmClient.getDepartentMemberNum(id, path)
    }

    /**
     * Builds an item descriptor for the current group, owner type group, from RoomManager's group
     * cid and id.
     */
    private fun getItemInfo(): ItemInfo {
        return ItemInfo().apply {
            emw = ItemInfo.EM_ITEMOWNER.EIW_GROUP.ordinal
            sCid = RoomManager.getInstance().groupCid
            sId = RoomManager.getInstance().groupId
        }
    }

    // ---------------------------------------回调区域---------------------------------------//

    override fun onRtmServiceConnected() {
        // The RTM callbacks below mostly forward to the handler; those that carry a group id are
        // dropped unless it matches RoomManager's group.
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
     * RTM logout notifications and the explicit logout method both end in the handler's logout
     * callback.
     */
    override fun onLogouted() {
        mRtcEventHandler?.logout()
    }

    /**
     * Runs loginJob on Dispatchers.Default; the result comes back through onLoginSuccess or
     * onLoginFailed.
     */
    override fun login(account: CCAccount) {
        coroutineScope.launch {
            loginJob(account, this@RtcClientImpl)
        }
    }

    /**
     * Registers only when both login name and password are non-empty; otherwise returns null
     * without contacting the server.
     */
    override fun registerUser(ccAccount: CCAccount): VisitorInfo? {
        if (!TextUtils.isEmpty(ccAccount.loginName) && !TextUtils.isEmpty(ccAccount.password)) {
            return rtmClient.registerUser(ccAccount)
        }
        return null
    }

    /**
     * Logs out of RTM and tells the handler at once, without waiting for the onLogouted callback,
     * which calls logout on the handler a second time.
     */
    override fun logout() {
        rtmClient.logout()
        mRtcEventHandler?.logout()
    }


    /** 下载单个群详情 */
    override fun onSingleGroupDetailDownloadSuccess(gid: String) {
        // Triggered by downloadSingleGroupDetail from getRoomPowerAndParticipantsPower,
        // onApplyResponse and onRoomReConnected. For the current group it refreshes the lock and
        // rename flags and this user's entry, re-expands every participant with the new powers,
        // then sends the whole participant list.
        if (gid == RoomManager.getInstance().groupId){
            val groupDetail = rtmClient.getGroupDetail(RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid)
            // Group auth 1 means locked and cname 1 means renaming is allowed; any other value
            // clears the flag.
            RoomManager.getInstance().roomLock = groupDetail.groupBaseInfo.auth == 1
            RoomManager.getInstance().modifyName = groupDetail.groupBaseInfo.cname == 1
            this.userGroup = groupDetail.groupUserInfo?.find {
                it.uid == LoginManager.getInstance().lastLogedUser.m_sUid
            }
            mRtcEventHandler?.getRoomPowerAndParticipantsPowerSuccess(groupDetail)
            getParticipants()?.forEach {
                conferenceObserver.expandUserData(it)
            }
            mRtcEventHandler?.onReceiveParticipantChanged(getParticipants())
        }
    }

    override fun onMessageStatusChange(messageId: String, status: MessageStatus) {
        Log.d(TAG, "onMessageStatusChange: status $status")
        mRtcEventHandler?.onMessageStatusChange(messageId, status)
    }

    /**
     * Only messages sent in the current room's group are forwarded; others are dropped without a
     * callback.
     */
    override fun onSendMessage(rtMessage: MsgStruct) {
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

    /**
     * After an RTM connect, the group is joined again if no join application has been accepted
     * yet, which is the case after joinRoom or a rejected application. Without a stored roomConfig
     * or group id it only logs.
     */
    override fun onConnected() {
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

    /**
     * The join flag follows isAgree even when the group id is not the current one, and group
     * detail is downloaded for the current group in every case. The handler hears the result, and
     * the applicant's participant, if present, is expanded and announced as joined.
     */
    override fun onApplyResponse(gid: String, userInfo: StUser?, isAgree: Boolean) {
        mApplyJoinGroupSuccess = isAgree
        rtmClient.downloadSingleGroupDetail(RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid)
        if (RoomManager.getInstance().groupId == gid){
            mRtcEventHandler?.onReceiveApplyJoinResponse(isAgree)
            val participant: Participant? = getParticipants()?.find {
                it.uid == userInfo?.uid
            }
            if (participant != null){
                conferenceObserver.expandUserData(participant)
                mRtcEventHandler?.onParticipantJoined(participant)
            }
        }
    }

    override fun onApplyJoinRoom(gid: String, users: List<GroupUserBaseInfo>) {
        if (RoomManager.getInstance().groupId == gid) {
            mRtcEventHandler?.onReceiveApplyJoin(users)
        }
    }

    /**
     * The new owner's uid becomes RoomManager's host uid, which is what haveControl compares with,
     * so control moves with this event.
     */
    override fun onRoomOwnerChange(gid: String, newOwner: GroupUserBaseInfo, extInfo: RoomOwnerChangeReason) {
        if (RoomManager.getInstance().groupId == gid){
            Log.d(TAG, "onRoomOwnerChange: 新主持人"+newOwner.name+"reason"+extInfo.name)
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
        // Re-reads the group detail so the lock and rename flags and this user's entry match the
        // new setting before the handler hears of it.
        if (RoomManager.getInstance().groupId == gid){
            Log.d(TAG, "onRoomAttributeChange: permission: "+permission.type+" value: "+value)
            val groupDetail = rtmClient.getGroupDetail(RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid)
            RoomManager.getInstance().roomLock = groupDetail.groupBaseInfo.auth == 1
            RoomManager.getInstance().modifyName = groupDetail.groupBaseInfo.cname == 1
            this.userGroup = groupDetail.groupUserInfo?.find {
                it.uid == LoginManager.getInstance().lastLogedUser.m_sUid
            }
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
        // Only changes to this user update userGroup; every matching change is forwarded. Example:
        // SHARE set to 0 for this user also stops the local screen-sharing service.
        if (RoomManager.getInstance().groupId == gid){
            Log.d(TAG, "onRoomUserAttributeChange: user: "+user.name+" userPermission: "+userPermission.type+"value: "+value)
            val isSelf = user.uid == LoginManager.getInstance().lastLogedUser.m_sUid
            when(userPermission){
                RoomUserPermission.SPEAK -> {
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


    /**
     * Statistics for one subscribed stream; a stream not in mStreamID2Subscription fails with
     * NOT_SUBSCRIBE.
     */
    override fun getStreamStats(streamID: String) {
        val subscription = mStreamID2Subscription[streamID]
        if (subscription == null) {
            mRtcEventHandler?.getStreamStatsFailed(streamID, NOT_SUBSCRIBE, NOT_SUBSCRIBE_DESC)
            return
        }
        subscription.getStats(object : ActionCallback<RTCStatsReport> {
            override fun onSuccess(result: RTCStatsReport) {
                mRtcEventHandler?.getStreamStatsSuccess(streamID, result);
            }

            override fun onFailure(error: OwtError) {
                mRtcEventHandler?.getStreamStatsFailed(streamID, error.errorCode.toString(), error.errorMessage)
            }
        })
    }


    /**
     * Statistics for a local publication by source type; without that publication it fails with a
     * fixed code. With no handler registered it returns before making any request.
     */
    override fun getLocalStreamStats(videoSourceType: VideoSourceType) {
        when (videoSourceType) {
            VideoSourceType.CAMERA -> {
                mPublication.let {
                    if (it == null) {
                        mRtcEventHandler ?: return
                        mRtcEventHandler?.getLocalStreamStatsFailed(
                            videoSourceType,
                            "40008",
                            "stream not subscribe"
                        )
                        return
                    }
                    it.getStats(object : ActionCallback<RTCStatsReport> {
                        override fun onSuccess(result: RTCStatsReport?) {
                            mRtcEventHandler?.let {
                                it.getLocalStreamStatsSuccess(videoSourceType, result!!)
                            }
                        }

                        override fun onFailure(error: OwtError?) {
                            mRtcEventHandler?.let {
                                it.getLocalStreamStatsFailed(
                                    videoSourceType,
                                    error!!.errorCode.toString(),
                                    error.errorMessage
                                )
                            }
                        }

                    })
                }
            }
            VideoSourceType.SCREEN_CAST -> {
                mScreenPublication.let {
                    if (it == null) {
                        mRtcEventHandler ?: return
                        mRtcEventHandler?.getLocalStreamStatsFailed(
                            videoSourceType,
                            "40008",
                            "stream not subscribe"
                        )
                        return
                    }
                    it.getStats(object : ActionCallback<RTCStatsReport> {
                        override fun onSuccess(result: RTCStatsReport?) {
                            mRtcEventHandler?.let {
                                it.getLocalStreamStatsSuccess(videoSourceType, result!!)
                            }
                        }

                        override fun onFailure(error: OwtError?) {
                            mRtcEventHandler?.let {
                                it.getLocalStreamStatsFailed(
                                    videoSourceType,
                                    error!!.errorCode.toString(),
                                    error.errorMessage
                                )
                            }
                        }

                    })
                }
            }
            else -> {

            }
        }


    }

    /**
     * The lambdas get the publication's volume value, with null replaced by 0. The elvis branch
     * runs when the left side is null, which includes there being no publication.
     */
    override fun getLocalStreamVolume(onSuccess: (volume: Int) -> Unit, onFailure: (error: String) -> Unit) {
        mPublication?.getStats1(object : ActionCallback<Int> {
            override fun onSuccess(result: Int?) {
                onSuccess.invoke(result ?: 0)
            }

            override fun onFailure(error: OwtError?) {
                onFailure.invoke(error?.errorMessage ?: "")
            }
        }) ?: onFailure("publication is null")
    }

    /**
     * Needs login and a joined room; the room info and room status requests run at the same time
     * in child coroutines on the IO dispatcher, and the result is built from RoomManager once both
     * have finished.
     */
    override fun getRoomInfo() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.getRoomInfoFailed(NOT_LOGIN, NOT_LOGIN_DESC)
            return
        }

        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.getRoomInfoFailed(NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }

        coroutineScope.launch(Dispatchers.IO) {
            val roomInfoTask = async { fetchRoomInfo() }
            val roomStatusTask = async { fetchRoomStatus() }

            val roomInfoResponse: AppserverResponse<Boolean> = roomInfoTask.await()
            val roomStatusResponse: AppserverResponse<Boolean> = roomStatusTask.await()

            // Success needs both responses to succeed. If both fail, only roomInfoResponse's error is
            // reported.
            when {
                roomInfoResponse.isSuccess && roomStatusResponse.isSuccess -> {
                    mRtcEventHandler?.getRoomInfoSuccess(createRoomInfo())
                }
                !roomInfoResponse.isSuccess -> {
                    mRtcEventHandler?.getRoomInfoFailed(roomInfoResponse.errorCode, roomInfoResponse.errorMessage)
                }
                else -> {
                    mRtcEventHandler?.getRoomInfoFailed(roomStatusResponse.errorCode, roomStatusResponse.errorMessage)
                }
            }
        }
    }

    /**
     * Returns the token MtAdapterTools holds, whether set by joinRoom or renewed by the hourly
     * refresh.
     */
    override fun getRoomSessionToken(): String {
        return MtAdapterTools.get().sessionToken
    }

    /**
     * Assembles RoomInfo from RoomManager and the group detail. Building it also refreshes
     * RoomManager's lock and rename flags and this user's group entry.
     */
    private fun createRoomInfo(): RoomInfo {
        // 获取房间信息
        return RoomInfo().apply {

            setRecordID(RoomManager.getInstance().recordId)
            setRoomAudioAvailable(RoomManager.getInstance().getAllAudioActive())
            setPollingInterval(RoomManager.getInstance().pollingInterval)
            setHostshortlink(RoomManager.getInstance().hostshortlink)
            setShortlink(RoomManager.getInstance().shortlink)
            setHostUid(RoomManager.getInstance().compere)
            setInitiatorUid(RoomManager.getInstance().initiator)

            setPartyLimit(RoomManager.getInstance().partyLimit)
            setResolution(RoomManager.getInstance().resolution)

            setCreatedTime(RoomManager.getInstance().createdTime)
            setMultiview(RoomManager.getInstance().multiview)
            setSipHostURL(RoomManager.getInstance().sipHostURL)
            setRoomID(RoomManager.getInstance().roomId)

            // The group detail is read from the RTM client's store each time, so the powers
            // reflect the last downloaded state.
            val groupDetail = rtmClient.getGroupDetail(RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid)
            RoomManager.getInstance().setRoomLock(groupDetail.groupBaseInfo.auth == 1)
            RoomManager.getInstance().setModifyName(groupDetail.groupBaseInfo.cname == 1)
            this@RtcClientImpl.userGroup = (groupDetail.groupUserInfo?.find {
                it.uid == LoginManager.getInstance().lastLogedUser.m_sUid
            })

            // Room-wide powers copy the group's base settings field by field, including auth, the
            // same value that decides roomLock.
            setRoomPower(RoomPower().apply {
                setAudio(groupDetail.groupBaseInfo.audio)
                setVideo(groupDetail.groupBaseInfo.video)
                setShare(groupDetail.groupBaseInfo.share)
                setSpeak(groupDetail.groupBaseInfo.speak)
                setNote(groupDetail.groupBaseInfo.note)
                setAuth(groupDetail.groupBaseInfo.auth)
            })
        }
    }

    /**
     * Only starts a download; the data arrives through onSingleGroupDetailDownloadSuccess, which
     * calls getRoomPowerAndParticipantsPowerSuccess.
     */
    override fun getRoomPowerAndParticipantsPower() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.getRoomPowerAndParticipantsPowerFailed(NOT_LOGIN, NOT_LOGIN_DESC)
            return
        }

        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.getRoomPowerAndParticipantsPowerFailed(NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return
        }

        rtmClient.downloadSingleGroupDetail(RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid)

    }

    /**
     * Maps source and quality to a field-trial string: balanced for AUTO, keep resolution for
     * QUALITY_PREFER and keep frame rate for FLUENCY_PREFER, with separate strings for camera and
     * screen. Requires mConferenceClient to be assigned.
     */
    override fun setMode(videoSourceType: VideoSourceType, sendMode: VideoQuality) {
        val videoModeFieldTrial = when (videoSourceType) {
            VideoSourceType.CAMERA -> {
                when(sendMode) {
                    VideoQuality.AUTO -> { PCFactoryProxy.VIDEO_MAINTAIN_BALANCED_FIELDTRIAL }
                    VideoQuality.QUALITY_PREFER -> { PCFactoryProxy.VIDEO_MAINTAIN_RESOLUTION_FIELDTRIAL}
                    VideoQuality.FLUENCY_PREFER -> { PCFactoryProxy.VIDEO_MAINTAIN_FRAMERATE_FIELDTRIAL }
                }
            }
            VideoSourceType.SCREEN_CAST -> {
                when(sendMode) {
                    VideoQuality.AUTO -> { PCFactoryProxy.SHARE_VIDEO_MAINTAIN_BALANCED_FIELDTRIAL }
                    VideoQuality.QUALITY_PREFER -> { PCFactoryProxy.SHARE_VIDEO_MAINTAIN_RESOLUTION_FIELDTRIAL }
                    VideoQuality.FLUENCY_PREFER -> { PCFactoryProxy.SHARE_VIDEO_MAINTAIN_FRAMERATE_FIELDTRIAL }
                }
            }
            else -> {
                ""
            }
        }
        // apply the video mode field trial
        mConferenceClient.setVideoMode(videoModeFieldTrial)
    }

    /**
     * Returns the stored group detail for the current room, or null after reporting the failed
     * check.
     */
    override fun getLocalRoomDetail(): GroupDetail? {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.getRoomDetailFailed(NOT_LOGIN, NOT_LOGIN_DESC)
            return null
        }

        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.getRoomDetailFailed(NOT_JOIN_ROOM, NOT_JOIN_ROOM_DESC)
            return null
        }

        return rtmClient.getGroupDetail(RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid)
    }

    //服务器重连
    fun reconnectServer() {
        // Counts the attempt, copies the server's view of this user's stream state into the saved
        // camera configuration, then rejoins with the stored roomConfig. Without a roomConfig the
        // count still rises and nothing is rejoined.
        LogUtil.e(TAG, "reconnect server...,count:${mCurrentReconnectCount}.")
        mCurrentReconnectCount++

        for (wrapper in conferenceStreamWrapperList) {
            // Example: the server lists this user's stream with video ON and audio OFF; mergeVideo
            // becomes true and mergeAudio false, so the republish after the rejoin mutes only
            // audio.
            if (wrapper.getStreamInfo()?.getUser()?.getUid() == rtmClient.getLoginUserInfo()?.uid) {
                mLocalOption?.option?.apply {
                    setMergeVideo(wrapper.getStreamInfo()?.getVideoStatus() == StreamStatus.ON)
                    setMergeAudio(wrapper.getStreamInfo()?.getAudioStatus() == StreamStatus.ON)
                }

            }
        }
        // The rejoin's callbacks decide what happens next: success resets the count and
        // republishes, failure either reconnects again or reports.
        roomConfig?.let { joinRoom(it); return }

    }

    /**
     * Users whose app id equals the literal checked here always have control; everyone else needs
     * to be the room's current host, as set by onRoomOwnerChange.
     */
    fun haveControl() =
        if (LoginManager.getInstance().lastLogedUser.m_appid == "cloud_webcast") { true } else {
            RoomManager.getInstance().getHostUid() == LoginManager.getInstance().lastLogedUser.m_sUid
        }


    /**
     * Swaps recorded microphone samples for screen-share audio. Each call takes at most one buffer
     * from ScreenSharingClient's queue and copies it over the samples from their offset; with no
     * buffer, every byte of the data array is set to 0, so the microphone is silent while the
     * callback is installed.
     */
    override fun onWebRtcAudioRecordSamplesReady(audioSamples: LegacyAudioDeviceModule.AudioSamples) {
        val audioData = ScreenSharingClient.mAudioDataRecorded?.poll()
        val record: ByteArray? = audioData?.mData
        // Example: a 960-byte buffer with offset 0 replaces bytes 0 to 959 of the samples, and any
        // later bytes keep their recorded values.
        if (record != null && audioSamples.data != null) {
            var offset: Int = audioSamples.offset
            for (aRecord in record) {
                audioSamples.data[offset++] = aRecord
            }
        } else {
            audioSamples.data?.let {
                var index = 0
                for (aRecord in it) {
                    audioSamples.data[index++] = 0
                }
            }
        }
    }

    override fun getShareDocInfo(): DocShareInfoRes {
        return MtAdapterTools.get().shareDocInfo
    }

    /**
     * Marks messages in the current group as read on the server up to time, through NetManager
     * with the literal session kind group.
     */
    override fun setMsgStatus(msgIds: ArrayList<String>, time: Long): Boolean {
        return NetManager.getInstance().setUserMsgStatusFromServer("group",
            RoomManager.getInstance().groupCid,
            RoomManager.getInstance().groupId,
            msgIds,
            time)
    }

    /**
     * An empty room id requests personal-session history with the group's ids; the current room id
     * requests group history; any other id requests nothing.
     */
    override fun downloadHistoryMessage(roomID: String) {
        if (roomID.isEmpty()) {
            rtmClient.requestHistoryMessage(RoomManager.getInstance().groupId,
                RoomManager.getInstance().groupCid, SessionType.PERSION)
        } else if (TextUtils.equals(roomID, RoomManager.getInstance().roomId)) {
            rtmClient.requestHistoryMessage(RoomManager.getInstance().groupId,
                RoomManager.getInstance().groupCid, SessionType.GROUP)
        }
    }

    /**
     * Group list and group creation events are not used by this client.
     */
    override fun onAllGroupDetailDownloadSuccess() {}

    override fun onGroupCreateFailed() {}

    override fun onGroupCreateSuccess(gid: String?, cid: String?) {}

    override fun onGroupListUpdateFailed() {}

    override fun onGroupListUpdateSuccess() {}

    /**
     * Receives conference events for the current ConferenceClient; initEngin creates a new
     * observer per engine, and leaveRoom detaches it. It keeps the wrapper list and participant
     * fields in step with the room and forwards events to the handler it was built with.
     */
    inner class ConferenceObserver(eventHandler: IRtcEventHandler?) : ConferenceClient.ConferenceClientObserver {
        private val TAG: String = "ConferenceObserver"
        val eventHandler: IRtcEventHandler? = eventHandler

        /**
         * Working buffers for onCsrcChanged; they are cleared at the start of each video change,
         * and the list given to the handler is this same reused list.
         */
        private val audioCSRCDataList = ArrayList<AudioData>()
        private val videoCSRCDataList = ArrayList<VideoLayout>()
        private val regionEntries = ArrayList<String>()


        /**
         * Builds the wrapper before taking the lock, so parsing stays outside it, then adds it and
         * tells the handler.
         */
        override fun onStreamAdded(remoteStream: RemoteStream) {
            val completedRemoteStreamWrapper = completeStreamInfo(remoteStream)

            synchronized(streamLock) {
                conferenceStreamWrapperList.add(completedRemoteStreamWrapper)
            }

            eventHandler?.onStreamAdd(completedRemoteStreamWrapper)
        }

        /**
         * Classifies a remote stream and attaches user and media state where its source info has
         * them. Mixed and screen streams also become the current stream in StreamDataProvider.
         * Camera-type streams are kept only when their source type is forward; others come back
         * with no stream and no type.
         */
        fun completeStreamInfo(remoteStream: RemoteStream):RemoteStreamWrapper {
            val remoteStreamWrapper = RemoteStreamWrapper()

            // Example: a mixed stream with id ending in common becomes MIX, one ending in live2
            // becomes LIVE, and any other mixed id becomes REMOTE; none of them gets user info.
            if (remoteStream.streamSourceInfo.videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.MIXED){
                StreamDataProvider.getStreamData().remoteStream = remoteStream
                remoteStreamWrapper.stream = remoteStream
                if (remoteStream.id().endsWith("common")) {
                    remoteStreamWrapper.streamType = StreamType.MIX
                } else if (remoteStream.id().endsWith("live2")) {
                    remoteStreamWrapper.streamType = StreamType.LIVE
                } else {
                    remoteStreamWrapper.streamType = StreamType.REMOTE
                }
            } else if (remoteStream.streamSourceInfo.videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.SCREEN_CAST){
                StreamDataProvider.getStreamData().shareStream = remoteStream
                // Screen-share source info must parse, because the user check below uses !!. A
                // source of type streaming becomes FILE_SHARE, anything else SHARE.
                val willStreamInfoBean = GsonUtil.json2Bean(remoteStream.streamSourceInfoJsonFormat.toString(), WillStreamInfoBean::class.java)
                //info.type
                if (willStreamInfoBean?.info?.type == "streaming") {
                    remoteStreamWrapper.streamType = StreamType.FILE_SHARE
                } else {
                    remoteStreamWrapper.streamType = StreamType.SHARE
                }

                remoteStreamWrapper.stream = remoteStream
                // Only shares that name a user get stream info; the sharer's platform is copied
                // from shareInfo rather than from the user object.
                if (willStreamInfoBean!!.shareInfo.user != null){
                    val streamInfo = RemoteStreamWrapper.StreamInfo()
                    val user = RemoteStreamWrapper.User()
                    user.cid = willStreamInfoBean.shareInfo.user.cid
                    user.uid = willStreamInfoBean.shareInfo.user.uid
                    user.name = willStreamInfoBean.shareInfo.user.name
                    user.platform = willStreamInfoBean.shareInfo.platform

                    streamInfo.user = user
                    remoteStreamWrapper.streamInfo = streamInfo
                }

            } else {
                val willStreamInfoBean = GsonUtil.json2Bean(remoteStream.streamSourceInfoJsonFormat.toString(), WillStreamInfoBean::class.java)
                // Forwarded streams carry one participant's camera and microphone, so the
                // participant with the same uid gets this stream's id and media state.
                if (willStreamInfoBean?.type == "forward") {
                    remoteStreamWrapper.streamType = StreamType.SINGLE
                    remoteStreamWrapper.stream = remoteStream
                    val streamInfo = RemoteStreamWrapper.StreamInfo()
                    val user = RemoteStreamWrapper.User()
                    if (willStreamInfoBean.info.user != null) {
                        user.cid = willStreamInfoBean.info.user.cid
                        user.uid = willStreamInfoBean.info.user.uid
                        user.name = willStreamInfoBean.info.user.name
                        streamInfo.user = user

                        // The match uses uid, which expandUserData must already have set; a
                        // participant not yet expanded is not linked to the stream.
                        val participant = getParticipants()?.firstOrNull { it.uid == user.uid }
                        participant?.streamId = remoteStream.id()

                        var videoStatus: String? = null
                        if (willStreamInfoBean.media?.video != null){
                            videoStatus = willStreamInfoBean.media?.video?.status
                        }

                        // The strings active and inactive map to ON and OFF; any other value, or a
                        // missing track, leaves the status as it was.
                        if (videoStatus == "active"){
                            participant?.videoStatus = StreamStatus.ON
                            streamInfo.videoStatus = StreamStatus.ON
                        } else if (videoStatus == "inactive"){
                            participant?.videoStatus = StreamStatus.OFF
                            streamInfo.videoStatus = StreamStatus.OFF
                        }

                        var audioStatus: String? = null
                        if (willStreamInfoBean?.media?.audio != null) {
                            audioStatus = willStreamInfoBean?.media?.audio?.status
                        }
                        if (audioStatus == "active") {
                            participant?.audioStatus = StreamStatus.ON
                            streamInfo.audioStatus = StreamStatus.ON
                        } else if (audioStatus == "inactive"){
                            participant?.audioStatus = StreamStatus.OFF
                            streamInfo.audioStatus = StreamStatus.OFF
                        }

                        remoteStreamWrapper.streamInfo = streamInfo
                    }
                }
            }

            return remoteStreamWrapper
        }

        /**
         * Removes the wrapper under the lock, then reports the ended stream with a freshly built
         * wrapper, so the handler sees the same classification as when the stream was added.
         */
        override fun onStreamEnded(remoteStream: RemoteStream) {
            synchronized(streamLock) {
                val streamWrapper = conferenceStreamWrapperList.firstOrNull { it.stream?.id() == remoteStream.id() }
                if (streamWrapper != null){
                    conferenceStreamWrapperList.remove(streamWrapper)
                }
            }
            // Building this wrapper also stores mixed and screen streams in StreamDataProvider
            // again, where stopRecording reads the mixed one.
            eventHandler?.onStreamEnded(completeStreamInfo(remoteStream))
        }

        /**
         * Several outcomes can fire for one message: data will destroy warns of an ending room,
         * status destroy reports the end, and status update reports whether all audio is muted.
         */
        override fun onRoomStatusChanged(jsonObject: JSONObject?) {
            val roomstatus: RoomStatus? = GsonUtil.json2Bean(jsonObject.toString(), RoomStatus::class.java)
             if (roomstatus?.data == "will destroy") {
                eventHandler?.onRoomWillDestroy()
            }
            // 会议关闭
            if (roomstatus?.status == "destroy") {
                eventHandler?.onRoomEnd()
            }
            //全员静音
            if (roomstatus?.status == "update") {
                // Example: status update with data inactive sends 1 (everyone muted); data active
                // sends 0 (mute lifted).
                if (roomstatus.data != "active") {
                    eventHandler?.onRoomAudioChanged(1)

                    //全体静音
                } else {
                    //取消全体静音
                    eventHandler?.onRoomAudioChanged(0)
                }
            }
        }

        /**
         * Expands the participant before announcing it, so the handler sees uid, name and powers
         * already filled in.
         */
        override fun onParticipantJoined(participant: Participant) {

            expandUserData(participant)
            eventHandler?.onParticipantJoined(participant)
        }

        override fun onParticipantLeave(participant: Participant) {
            eventHandler?.onParticipantLeave(participant)
        }

        /**
         * Fills a participant's fields from its info JSON and the group detail. The JSON's user
         * field holds Base64 text of a JSON object with cid, uid and name; ptid and platform come
         * from the outer JSON. Group powers and the group name follow when a member with the same
         * uid and cid exists.
         */
        fun expandUserData(participant: Participant){
            val json = participant.participantInfo.toString()
            val jsonBean: owtParticipantBean? = GsonUtil.json2Bean(json, owtParticipantBean::class.java)
            if (jsonBean == null) return
            var bytes = ByteArray(0)
            try {
                // A missing or malformed user field lands in the catch, and the participant is
                // left without any added fields.
                bytes = Base64.decode(jsonBean?.user, Base64.NO_WRAP)
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
            val userInfoJson = String(bytes)
            val owtParticipantUserInfoBean: OwtParticipantUserInfoBean? = GsonUtil.json2Bean(userInfoJson, OwtParticipantUserInfoBean::class.java)
            Log.d(TAG, "expandUserData: ${jsonBean?.user}")

            participant.cid = owtParticipantUserInfoBean?.cid
            participant.uid = owtParticipantUserInfoBean?.uid
            participant.name = owtParticipantUserInfoBean?.name
            participant.ptid = jsonBean?.ptid
            participant.platform = jsonBean?.platform

            // Both uid and cid must match; the group name then replaces the name from the
            // participant info.
            val groupUserDetails =
                rtmClient.getGroupDetail(RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid).groupUserInfo
                ?.filter {
                    it.uid == participant.uid && it.cid == participant.cid
                }

            if (groupUserDetails != null) {
                val groupUserDetail = groupUserDetails.firstOrNull()
                if (groupUserDetail != null){
                    participant.sort = groupUserDetail.getSort()
                    participant.audio = groupUserDetail.getAudio()
                    participant.share = groupUserDetail.getShare()
                    participant.note = groupUserDetail.getNote()
                    participant.speak = groupUserDetail.getSpeak()
                    participant.type = groupUserDetail.getType()
                    participant.video = groupUserDetail.getVideo()
                    participant.avctl = groupUserDetail.getAvctl()
                    participant.name = groupUserDetail.name
                }
            }

        }

        override fun onMessageReceived(message: String?, from: String?, to: String?) {
            eventHandler?.onMessageReceived(message, from, to)
        }

        /**
         * With arguments, the server dropped this client, and the second dot-separated part of
         * origin is taken as the participant id; example: origin a.b.c gives b. Any problem
         * reading it still reports the disconnect, with null. Without arguments, a rejoin is tried
         * while attempts remain.
         */
        override fun onServerDisconnected(vararg objects: Any?) {
            LogUtil.e(TAG, "onServerDisconnected")

            if (objects.isNotEmpty()) {
                //有参数
                try {
                    val jsonObject = objects[0] as JSONObject
                    LogUtil.e(TAG, "drop消息$jsonObject")
                    if (jsonObject.has("origin")) {
                        val origin = jsonObject.getString("origin")
                        val participantId = origin.split(".")[1]
                        eventHandler?.onRoomDisconnected(participantId)
                    } else {
                        eventHandler?.onRoomDisconnected(null)

                    }
                } catch (e: Exception) {
                    eventHandler?.onRoomDisconnected(null)//确保离开房间
                    LogUtil.e(TAG, e.toString())/*异常日志*/

                }

            } else if (objects.isEmpty()) {
                //参数为空
                //发起OWT重连
                if (mCurrentReconnectCount < mMaxReconnectCount) {
                    // The count keeps rising across attempts until a join succeeds, so repeated
                    // drops share the same budget of mMaxReconnectCount tries.
                    reconnectServer()
                } else {
                    //如果重连次数用完了,则判断为离开房间
                    eventHandler?.onRoomDisconnected(null)
                }
            }
        }

        /**
         * Applies a remote mute state change to the stream's wrapper and to the participant linked
         * to the stream, then forwards it; fields other than audio.status and video.status are
         * ignored.
         */
        override fun onStreamUpdate(
                streamID: String,
                updateInfo: JSONObject?,
                origin: String?
        ) {
            LogUtil.d(
                    TAG,
                    "targetStreamId:" + streamID + "\nupdateInfo:" + updateInfo
            )
            var isActive = false
            val streamWrapper =
                    conferenceStreamWrapperList.firstOrNull { streamWrapper -> streamWrapper.stream?.id() == streamID }
            val info = streamWrapper?.streamInfo

            val participantInfo = getParticipants()?.firstOrNull { it.streamId == streamID }
            // Only the value active counts as on; any other value is treated as off.
            if (updateInfo?.getString("value") == "active") {
                isActive = true
            }

            when (val updateField = updateInfo?.getString("field")
            ) {
                "audio.status" -> {
                    if (isActive) {
                        info?.audioStatus = StreamStatus.ON
                        participantInfo?.audioStatus = StreamStatus.ON
                    } else {
                        info?.audioStatus = StreamStatus.OFF
                        participantInfo?.audioStatus = StreamStatus.OFF
                    }
                    eventHandler?.onStreamUpdate(
                            streamID,
                            StreamContain.AUDIO,
                            isActive,
                            origin
                    )
                }

                "video.status" -> {
                    if (isActive) {
                        info?.videoStatus = StreamStatus.ON
                        participantInfo?.videoStatus = StreamStatus.ON
                    } else {
                        info?.videoStatus = StreamStatus.OFF
                        participantInfo?.videoStatus = StreamStatus.OFF
                    }

                    eventHandler?.onStreamUpdate(
                            streamID,
                            StreamContain.VIDEO,
                            isActive,
                            origin
                    )
                }
            }
        }

        override fun onIceConnected(key: String?) {
        }

        /**
         * The key is the id of the publication or subscription whose connection failed. The
         * handler is told first; then the camera or screen publication is rebuilt with its saved
         * configuration, or the matching subscription is stopped and subscribed again with its
         * saved options.
         */
        override fun onIceFailed(key: String?) {
            key?.let {
                eventHandler?.onChannelFailed(
                        it
                )
            }
            when (key) {
                mPublication?.id() -> {
                    LogUtil.d(TAG, "repub key " + key)
                    unPublish(VideoSourceType.CAMERA)
                    publish(
                            VideoSourceType.CAMERA.apply {
                                isFront = (
                                        videoCapturer?.isCaptureFrontDevice ?: false
                                )
                            },
                            mLocalOption
                    )

                }
                mScreenPublication?.id() -> {
                    LogUtil.d(TAG, "repubscreen key " + key)
                    unPublish(VideoSourceType.SCREEN_CAST)
                    publish(
                            VideoSourceType.SCREEN_CAST,
                            mScreenOption
                    )

                }

                else -> {
                    // Iterates a copy because unSubscribe and subscribe change the map. A
                    // subscription with no saved options is only stopped.
                    for ((steamID, subscription) in HashMap(mStreamID2Subscription)) {
                        if (subscription.id == key) {
                            subscription.stop()
                            LogUtil.d(TAG, "resub stream id =  " + steamID)
                            val subscribeStreamOptions = mStreamID2RetrySub.get(steamID)
                                    ?: continue
                            unSubscribe(subscribeStreamOptions.streamID)
                            subscribe(subscribeStreamOptions)
                        }
                    }

                }
            }

        }

        override fun onIceDisConnected(key: String?) {
        }

        /**
         * Closed channels are only forwarded and logged; unlike onIceFailed, nothing is
         * republished or resubscribed.
         */
        override fun onIceClosed(key: String?) {
            key?.let { eventHandler?.onChannelClosed(it) }

            when (key) {
                mPublication?.id() -> {
                    LogUtil.d(TAG, "pub onIceClosed " + key)
                }

                mScreenPublication?.id() -> {
                    LogUtil.d(TAG, "pubscreen onIceClosed " + key)
                }

                else -> {
                    for ((steamID, subscription) in mStreamID2Subscription) {
                        if (subscription.id == key) {
                            LogUtil.d(TAG, "sub onIceClosed =  " + steamID)
                        }
                    }
                }
            }

        }

        override fun onRecording(status: RecordingStatus?) {
            eventHandler?.onNotifyRecording(status)
        }


        /**
         * Decodes the layout carried in video CSRCs into one VideoLayout per region of the current
         * layout. Audio changes are ignored. data must be non-null with at least one element, and
         * the whole method holds the observer's monitor because it reuses the shared lists.
         */
        @Synchronized
        override fun onCsrcChanged(data: IntArray?, video: Boolean) {
            if (!video)
                return

            regionEntries.clear()
            videoCSRCDataList.clear()

            // The layout id sits in the low 16 bits of the first CSRC
            val layoutIdBinary = to32bitString(data!![0])
            // Example: if the last 16 of the 32 characters are 0000000000000111, layoutId is 7,
            // and it is stored in RoomManager before the layout lookup.
            val layoutId = toDecimal(layoutIdBinary.subSequence(16, 32).toString())
            RoomManager.getInstance().layoutId = layoutId
            val curLayout = RoomManager.getInstance().allVideoLayout?.firstOrNull {
                it.id == layoutId
            }
            // An unknown layout id sends an empty list and stops, so the handler clears its layout
            // instead of keeping the old one.
            val layout = curLayout?.region ?: let {
                eventHandler?.onRemoteStreamLayoutChanged(videoCSRCDataList)
                return
            }

            // The remaining CSRCs form a bit string of 12-bit entries, one per region
            val curCSRCList = data.drop(1)
            // Each CSRC's 32-character string is reversed before it is appended, so the bit string
            // runs through each CSRC from its last character to its first.
            val csrcBits: StringBuilder = StringBuilder()
            val allCsrcBits: StringBuilder = StringBuilder()
            curCSRCList.forEach { csrc ->
                csrcBits.clear()
                allCsrcBits.append(csrcBits.append(to32bitString(csrc)).reverse())
            }
            var remainingBits = allCsrcBits.toString()
            // Leftover characters that cannot fill a 12-character entry are dropped. Example: two
            // CSRCs give 64 characters, so five entries and 4 unused characters.
            while (remainingBits.length >= 12) {
                val entryBits = remainingBits.subSequence(0, 12).toString()
                regionEntries.add(entryBits)
                remainingBits = remainingBits.subSequence(12, remainingBits.length).toString()
            }
            // Regions come from the layout, not from the entries: a region without an entry gets a
            // null participant id and both flags false.
            for (i in 0..(layout.size - 1)) {
                var curPID: String? = null
                var isScreenSharing = false
                var isMainScreen = false
                // Entry bits: 10-bit participant id (reversed), screen-sharing flag, main-screen flag
                if (regionEntries.size > i) {
                    val regionEntry = regionEntries[i]
                    // Example: entry 101000000011 has first ten characters 1010000000, reversed to
                    // 0000000101, so the participant id is 5; character 10 is 1 (screen sharing)
                    // and character 11 is 1 (main screen).
                    val pidbinary = regionEntry.subSequence(0, 10).reversed()
                    curPID = toDecimal(pidbinary.toString())
                    isScreenSharing = regionEntry[10].toString() == "1"
                    isMainScreen = regionEntry[11].toString() == "1"
                }
                val curregion = layout[i]
                // Region sizes and positions stay as num/den fraction strings; example: width_num
                // 1 and width_den 2 give 1/2.
                val heightString =
                        "${curregion.height_num}/${curregion.height_den}"
                val widthString =
                        "${curregion.width_num}/${curregion.width_den}"
                val leftString =
                        "${curregion.left_num}/${curregion.left_den}"
                val topString =
                        "${curregion.top_num}/${curregion.top_den}"
                val subid = curregion.id
                val area = Area(
                        heightString,
                        leftString,
                        topString,
                        widthString
                )

                val region = Region(area, subid, null, curPID)
                val videoLayout =
                        VideoLayout(
                                region,
                                isScreenSharing,
                                isMainScreen
                        )
                videoCSRCDataList.add(videoLayout)
            }
            eventHandler?.onRemoteStreamLayoutChanged(videoCSRCDataList)
        }

        /**
         * After the conference connection comes back, participants are expanded before the stream
         * list is rebuilt so streams can be linked to them by uid; the handler gets the new
         * participant list, then a fresh group detail download refreshes powers.
         */
        override fun onRoomReConnected(conferenceInfo: JSONObject?) {
            completePrimaryParticipant()
            completePrimaryRemoteStream()
            eventHandler?.onReceiveParticipantChanged(getParticipants())
            eventHandler?.onRoomReConnected()
            rtmClient.downloadSingleGroupDetail(
                    RoomManager.getInstance().groupId,
                    RoomManager.getInstance().groupCid
            )
        }
    }

}
