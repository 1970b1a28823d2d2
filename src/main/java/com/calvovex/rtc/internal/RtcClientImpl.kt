package com.calvovex.rtc.internal

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.calvovex.owt.base.ActionCallback
import com.calvovex.owt.base.Const
import com.calvovex.owt.base.ContextInitialization
import com.calvovex.owt.base.LocalStream
import com.calvovex.owt.base.MediaConstraints
import com.calvovex.owt.base.OwtError
import com.calvovex.owt.base.VideoCapturer
import com.calvovex.owt.conference.ConferenceClient
import com.calvovex.owt.conference.ConferenceClientConfiguration
import com.calvovex.owt.conference.ConferenceInfo
import com.calvovex.owt.conference.Participant
import com.calvovex.owt.conference.Publication
import com.calvovex.owt.conference.RemoteStream
import com.calvovex.owt.conference.Subscription
import com.calvovex.owt.utils.OwtVideoCapturer
import com.calvovex.rtc.RtcClient
import com.calvovex.rtc.bean.RemoteStreamWrapper
import com.calvovex.rtc.bean.SubscribeStreamOptions
import com.calvovex.rtc.callback.IRtcEventHandler
import com.calvovex.rtc.config.RoomConfig
import com.calvovex.rtc.util.EglBaseProvider
import com.calvovex.rtc.util.HttpUtils
import com.calvovex.rtm.RtmClient
import com.calvovex.rtm.base.LogUtil
import com.calvovex.rtm.bean.GroupUserDetail
import com.calvovex.rtm.listeners.IRtmEventHandler
import com.calvovex.rtm.managers.LoginManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Proxy
import java.util.Arrays
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.audio.LegacyAudioDeviceModule

class RtcClientImpl(
        context: Context, eventHandler: IRtcEventHandler?
) : RtcClient, IRtmEventHandler, LegacyAudioDeviceModule.SamplesReadyCallback {
    private val TAG = "RtcClientImpl"
    val eglBase: EglBase = EglBaseProvider.getEglBase()
    var mLegacyAudioDeviceModule: LegacyAudioDeviceModule? = null
    var mLocalStream: LocalStream? = null
    var mLocalOption: LocalStreamConfiguration? = null
    var mScreenStream: LocalStream? = null
    var mScreenOption: LocalStreamConfiguration? = null
    var mPublication: Publication? = null
    var mScreenPublication: Publication? = null
    var mStreamID2Subscription = HashMap<String, Subscription>()
    var userGroup: GroupUserDetail? = null
    var context: Context
    internal var mMaxReconnectCount = 3
    internal var mCurrentReconnectCount = 0
    var mApplyJoinGroupSuccess = false
    var mRtcEventHandler: IRtcEventHandler? = null
    var mContextHasInitialized = false
    var coroutineScope = CoroutineScope(Job())
    private val disposables = CompositeDisposable()
    var conferenceStreamWrapperList = arrayListOf<RemoteStreamWrapper>()
    private val streamLock = Any()
    var roomConfig: RoomConfig? = null
    private val callbackExecutor = Executors.newSingleThreadExecutor()
    var mStreamID2RetrySub = HashMap<String, SubscribeStreamOptions>()
    var audioTrackConstraints: MediaConstraints.AudioTrackConstraints? = null
    var rtmClient: RtmClient
    lateinit var mConferenceClient: ConferenceClient
    lateinit var conferenceObserver: ConferenceObserver
    var videoCapturer: OwtVideoCapturer? = null
    var screenCapturer: VideoCapturer? = null

    init {
        this.context = context
        LogUtil.d(TAG, "eventHandler " + (eventHandler != null))
        val proxyMyEventHandler = RtcEventHandlerProxy(eventHandler)
        mRtcEventHandler = Proxy.newProxyInstance(
            eventHandler!!.javaClass.classLoader,
            eventHandler.javaClass.interfaces,
            proxyMyEventHandler
        ) as IRtcEventHandler
        rtmClient = RtmClient.createRtm(context)
        rtmClient.addEventHandler(this)
    }

    private fun joinRoom(roomToken: String) {
        disposables.add(Observable.just(roomToken)
                .subscribeOn(Schedulers.io())
                .subscribe {
                    val conferenceInfo = MtAdapterTools.get().mLoginResult
                    var clientSign = ""
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        clientSign = TextUtils.join("",
                                Arrays.copyOfRange<String>(Build.VERSION.INCREMENTAL.split("\\.".toRegex()).toTypedArray(), 0, 3))
                    }
                    val clientInfo = ClientInfo(
                            "client",
                            "client",
                            "v" + RtcClient.getSdkVersion() + " " + Build.MODEL + " " + "sdk" + Build.VERSION.SDK_INT + " "
                                    + clientSign + " " + rtmClient.getCatchDeviceInfo(), "")
                    mConferenceClient.join(conferenceInfo.token, clientInfo, object : ActionCallback<ConferenceInfo> {
                        override fun onSuccess(result: ConferenceInfo) {
                            LogUtil.d(TAG, "onSuccess" + GsonUtil.toJson(result))
                            joinRoomSuccess(result)
                        }

                        override fun onFailure(err: OwtError) {
                            LogUtil.d(TAG, "onSuccess" + GsonUtil.toJson(err))
                            if (err.errorCode == "1012") {
                                coroutineScope.launch(Dispatchers.IO, block = joinRoomTask(this@RtcClientImpl.roomConfig, this@RtcClientImpl))
                            } else {
                                mRtcEventHandler?.onJoinRoomFailed(err.errorCode, err.errorMessage)
                            }
                        }
                    })
                })
    }

    internal fun rePubSubWhenReconnected() {
        mLocalOption?.let {
            val isFront = videoCapturer?.isCaptureFrontDevice ?: true
            unPublish(VideoSourceType.CAMERA)
            val camera = VideoSourceType.CAMERA
            camera.isFront = isFront
                publish(camera, it)
        }
        for (entry in mStreamID2Subscription.entries) {
            val streamID = entry.key
            entry.value.stop()
            LogUtil.d(TAG, "reconnect: resub stream id =  $streamID")
            val subscribeStreamOptions = mStreamID2RetrySub[streamID] ?: continue
            unSubscribe(subscribeStreamOptions.streamID)
            subscribe(subscribeStreamOptions)
        }
    }

    internal fun joinRoomSuccess(result: ConferenceInfo) {
        MtAdapterTools.get().roomInfo
        MtAdapterTools.get().roomStatus
        MtAdapterTools.get().roomVideoLayout

        completePrimaryParticipant()
        completePrimaryRemoteStream()
        refreshSessionTokenTiming()
        mRtcEventHandler?.onJoinRoomSuccess(createRoomInfo())
    }


    private fun refreshSessionTokenTiming() {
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

    private inner class RemoteSubscribeSuccess : ActionCallback<Subscription> {
        private var streamInfo: RemoteStreamWrapper
        private var component: Component? = null

        constructor(streamInfo: RemoteStreamWrapper) {
            this.streamInfo = streamInfo

        }

        constructor(streamInfo: RemoteStreamWrapper, component: Component?) {
            this.streamInfo = streamInfo
            this.component = component
        }

        override fun onSuccess(result: Subscription?) {
            streamInfo.renderErrorCode = RemoteStreamWrapper.NONE
            component?.let {
                synchronized(streamLock) {
                    val wrapper = if (streamInfo.viewFrameWrapper != null) {
                        streamInfo.viewFrameWrapper
                    } else {
                        streamInfo.stream!!.attach(component?.mRendererGui)
                        component?.getRawVideoSize()?.let {
                            streamInfo.viewFrameWrapper = ViewFrameWrapper(streamInfo.isHasVideo, 0, 0, it.width, it.height, false, false, null)
                            streamInfo.viewFrameWrapper
                        }

                    }
                    mRtcEventHandler?.onFirstFrameDecoded(streamInfo.userID, streamInfo.videoStreamID, wrapper?.width!!, wrapper.height)

                }
            }
            mStreamID2Subscription[streamInfo.videoStreamID] = result!!
        }

        override fun onFailure(err: OwtError?) {
            if (streamInfo.isHasVideo) {
                streamInfo.renderErrorCode = RemoteStreamWrapper.OTHER_ERROR
            }
            mRtcEventHandler?.onStreamSubscribeFailed(streamInfo.userID, streamInfo.videoStreamID, streamInfo.subscription?.errorCode!!, err?.errorMessage)
            LogUtil.d(TAG, "streamInfo : ${streamInfo.toString()} e videoIsPublishing : ${streamInfo.isHasVideo}", err)
        }

    }
    inner class ConferenceObserver : ConferenceClient.ConferenceClientObserver {
        var mRtcEventHandler : IRtcEventHandler? = null
        constructor(pRtcEventHandler : IRtcEventHandler?){
            mRtcEventHandler = pRtcEventHandler
        }
        override fun onStreamRemoved(stream: RemoteStream) {
            removeStream(stream)
            LogUtil.e(TAG, "onStreamRemoved===============>" + stream.id)
        }

        override fun onParticipantLeft(participant: Participant) {
            LogUtil.e(TAG, "onParticipantLeft===============>" + participant.id)

        }

        override fun onDataReceived(event: DataEvent) {
            LogUtil.e(TAG, "onDataReceived===============>" + String(event.message))
            mRtcEventHandler?.onData(event.from, String(event.message))
        }

        override fun onChatMessageReceived(messageEvent: ChatMessageEvent) {
            LogUtil.e(TAG, "onChatMessageReceived===============>" + String(messageEvent.message))
            val message = "{\"msg_body\": \"" + String(messageEvent.message) + "\"}"
            mRtcEventHandler?.onRoomMessage(messageEvent.from, message, GetTimeStamp())
        }

        override fun onStreamAdded(stream: RemoteStream) {
            LogUtil.e(TAG, "onStreamAdded===============>" + stream.id)

            addStream(StreamSourceInfo(stream.source.audio.name, stream.source.video.name), stream)
        }

        override fun onParticipantJoined(participant: Participant) {
            mRtcEventHandler?.onUserJoined(participant.id)
            LogUtil.e(TAG, "onParticipantJoined===============>" + participant.id)

        }


        override fun onStreamUpdated(stream: RemoteStream) {
            LogUtil.e(TAG, "onStreamUpdated===============>" + stream.id)
        }

    }

    fun initialize() {
        if (!mContextHasInitialized) {
            mLegacyAudioDeviceModule = LegacyAudioDeviceModule()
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
        initEngin()
    }

    fun initEngin() {
        var configuration: ConferenceClientConfiguration =
                ConferenceClientConfiguration.builder()
                        .build()
        mConferenceClient = ConferenceClient(configuration)
        conferenceObserver = ConferenceObserver(mRtcEventHandler)

        setMode(VideoSourceType.CAMERA, VideoQuality.AUTO)

        mConferenceClient.addObserver(conferenceObserver)
    }


    override fun initMeetServer(server: String): Boolean {
        if (TextUtils.isEmpty(server)) {
            return false
        }
        MtAdapterTools.get().setServer(server)
        return true
    }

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

    override fun createRoom(roomName: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onCreateRoomFailed("40001", "Not logged in")
            return
        }
        coroutineScope.launch(Dispatchers.IO, block = createRoomTask(roomName, this@RtcClientImpl))
    }

    override fun joinRoom(roomConfig: RoomConfig) {
        this.roomConfig = roomConfig
        mApplyJoinGroupSuccess = false
        Const.setSDKType(roomConfig.sdkType)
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
                mRtcEventHandler?.onJoinRoomFailed("40001", "Not logged in")
                return
            }
            if (TextUtils.isEmpty(roomConfig.roomID)) {
                mRtcEventHandler?.onJoinRoomFailed("10001", "非法参数roomID is empty")
                return
            }
            LogUtil.d(TAG, "FineSDK Vision:" + RtcClient.getSdkVersion())
            coroutineScope.launch(Dispatchers.IO, block = joinRoomTask(roomConfig, this@RtcClientImpl))
        }
    }

}
