package com.calvovex.rtc.internal

import android.text.TextUtils
import com.calvovex.owt.base.ActionCallback
import com.calvovex.owt.base.AudioCodecParameters
import com.calvovex.owt.base.LocalStream
import com.calvovex.owt.base.MediaCodecs.AudioCodec
import com.calvovex.owt.base.MediaCodecs.VideoCodec
import com.calvovex.owt.base.OwtError
import com.calvovex.owt.base.VideoCapturer
import com.calvovex.owt.base.VideoCodecParameters
import com.calvovex.owt.conference.ConferenceClient
import com.calvovex.owt.conference.Participant
import com.calvovex.owt.conference.Publication
import com.calvovex.owt.conference.RemoteStream
import com.calvovex.owt.conference.SubscribeOptions
import com.calvovex.owt.conference.SubscribeOptions.AudioSubscriptionConstraints
import com.calvovex.owt.conference.SubscribeOptions.VideoSubscriptionConstraints
import com.calvovex.owt.conference.Subscription
import com.calvovex.owt.utils.OwtVideoCapturer
import com.calvovex.rtc.RtcClient
import com.calvovex.rtc.bean.RemoteStreamWrapper
import com.calvovex.rtc.bean.StreamType
import com.calvovex.rtc.bean.SubscribeStreamOptions
import com.calvovex.rtc.bean.WillStreamInfoBean
import com.calvovex.rtc.callback.IRtcEventHandler
import com.calvovex.rtm.base.LogUtil
import com.calvovex.rtm.listeners.IRtmEventHandler
import com.calvovex.rtm.managers.LoginManager
import com.calvovex.rtm.util.GsonUtil
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.audio.LegacyAudioDeviceModule

internal class RtcClientImpl : RtcClient, IRtmEventHandler, LegacyAudioDeviceModule.SamplesReadyCallback {
    lateinit var mConferenceClient: ConferenceClient
    private val TAG: String = RtcClientImpl::class.java.simpleName
    private lateinit var coroutineScope: CoroutineScope
    private var mScreenStream: LocalStream? = null
    private val streamLock = Any()
    private var mLegacyAudioDeviceModule: LegacyAudioDeviceModule? = null
    /**
     * Maps a remote stream ID to its active subscription. Presence of a key makes subscribe fail
     * with 40012.
     */
    var mStreamID2Subscription: HashMap<String, Subscription> = HashMap<String, Subscription>()
    /**
     * Holds the options of each subscribe that succeeded, keyed by stream ID. It is written only
     * in onSuccess.
     */
    var mStreamID2RetrySub: HashMap<String, SubscribeStreamOptions> =
        HashMap<String, SubscribeStreamOptions>()
    var mRtcEventHandler: IRtcEventHandler? = null
    private var videoCapturer: OwtVideoCapturer? = null
    private var screenCapturer: VideoCapturer? = null
    private var mLocalStream: LocalStream? = null
    private var mPublication: Publication? = null

    // Publication for sharing screen
    private var mScreenPublication: Publication? = null

    override fun switchCamera() {
        // Checks run in a fixed order: login (40001), then room (50001), then camera capturer
        // (40003). Only the first failure is reported.
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onSwitchCameraFailed(
                "40001",
                "Not logged in"
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().getRoomId())) {
            mRtcEventHandler?.onSwitchCameraFailed(
                "50001",
                "Not joined room"
            )
            return
        }
        if (videoCapturer == null) {
            mRtcEventHandler?.onSwitchCameraFailed(
                "40003",
                "not found surefire stream",
            )
            return
        }
        videoCapturer?.switchCamera()
    }

    /**
     * Stop publishing.
     */
    override fun unPublishLocal() {
        // Only the camera publication is stopped. A screen share keeps running.
        unPublish(VideoSourceType.CAMERA)
    }

    /**
     * Stop publishing by video source type.
     */
    fun unPublish(videoSourceType: VideoSourceType) {
        // In each branch the publication is stopped before its capturer and stream are released.
        // Every reference is nulled, so a repeated call does nothing.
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
                // Detaches this object from the audio module's sample callback when screen sharing
                // ends.
                mLegacyAudioDeviceModule?.setSamplesReadyCallback(null)
            }
        }
    }

    override fun subscribe(subscribeStreamOptions: SubscribeStreamOptions) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onSubscribeFailed(
                subscribeStreamOptions.streamID,
                "40001",
                "Not logged in"
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().getRoomId())) {
            mRtcEventHandler?.onSubscribeFailed(
                subscribeStreamOptions.streamID,
                "50001",
                "Not joined room"
            )
            return
        }
        // The entry is added only in onSuccess, so this check sees only subscriptions that have
        // already completed and not yet been removed by unSubscribe.
        if (mStreamID2Subscription.containsKey(subscribeStreamOptions.streamID)) {
            mRtcEventHandler?.onSubscribeFailed(
                subscribeStreamOptions.streamID,
                "40012",
                "repeat subscribe",
            )
            return
        }
        val streamWrapper: RemoteStreamWrapper? =
            remoteStream?.firstOrNull { it.stream?.id() == subscribeStreamOptions.streamID }
        if (streamWrapper == null) {
            mRtcEventHandler?.onSubscribeFailed(
                subscribeStreamOptions.streamID,
                "40003",
                "not found surefire stream",
            )
            return
        }
        val remoteStream: RemoteStream? = streamWrapper?.stream
        // Specify the resolution of stream to be subscribed.
        val subscribeStreamType: StreamType? = streamWrapper?.streamType
        val videoSubOption = VideoSubscriptionConstraints.builder()
        subscribeStreamOptions.resolution?.let {
            videoSubOption.setResolution(it.width, it.height)
        }
        val videoSubOpt = videoSubOption.build()
        // Both branches that request audio accept Opus or PCMU.
        val audioSubOpt = AudioSubscriptionConstraints.builder()
            .addCodec(AudioCodecParameters(AudioCodec.OPUS))
            .addCodec(AudioCodecParameters(AudioCodec.PCMU))
            .build()
        var subOpt: SubscribeOptions.Builder? = null;
        // Choose the audio/video options by stream type.
        when (subscribeStreamType) {
            // Screen streams are subscribed for video only, so no audio option is set.
            StreamType.STREAM_SCREEN_TYPE -> {
                subOpt = SubscribeOptions.builder(false, true)
            }

            StreamType.STREAM_NORMAL_TYPE -> {
                videoSubOption.addCodec(VideoCodecParameters(VideoCodec.H264))
                subOpt = SubscribeOptions.builder(true, true).setAudioOption(audioSubOpt)
            }

            else -> {
                // The stream's source info JSON decides which tracks to request. The !! throws if
                // GsonUtil returns null for it.
                val fromJson = GsonUtil.json2Bean(
                    remoteStream?.streamSourceInfoJsonFormat.toString(),
                    WillStreamInfoBean::class.java
                )!!
                // Audio is requested only when the stream has an audio entry, and video only when
                // it has a video entry. With neither present, the builder is created with both
                // off.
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
        // The same video constraints are attached in every branch, including the audio-only case.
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
                    mStreamID2RetrySub[remoteStream!!.id()] = subscribeStreamOptions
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
                    // This exact server message is reported as code 9007 "leave room" against the
                    // requested ID, instead of passing the error through.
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
                    // This is reached only from the else branch, because the "leave room" case
                    // returns first.
                    LogUtil.d(
                        TAG,
                        "subscribe stream id = ${streamWrapper?.stream?.id() ?: null} failed"
                    )
                }
            })
    }

    override fun unSubscribe(streamID: String) {
        val streamWrapper = remoteStream?.firstOrNull { it.stream?.id() == streamID }
        if (streamWrapper == null) {
            mRtcEventHandler?.unSubscribeFailed(streamID, "0", "not found streamID = $streamID")
            return
        }
        // A subscription is stopped only while its stream is still in the remote stream list.
        // Otherwise "not found" is reported even if an entry exists here.
        val subscription: Subscription? = mStreamID2Subscription[streamID]
        if (subscription == null) {
            mRtcEventHandler?.unSubscribeFailed(
                streamID,
                "0",
                "the streamID = $streamID not subscribe"
            )
            return
        }
        // After removal, subscribe accepts this stream ID again. The options stored in
        // mStreamID2RetrySub are left in place.
        subscription?.stop()
        mRtcEventHandler?.unSubscribeSuccess(streamID)
        mStreamID2Subscription.remove(streamID)
    }

    override fun switchSubscriptionResolution(streamID: String, resolution: RESOLUTION) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onSwitchResolutionFailed(
                streamID,
                "40001",
                "Not logged in"
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().getRoomId())) {
            mRtcEventHandler?.onSwitchResolutionFailed(
                streamID,
                "50001",
                "Not joined room"
            )
            return
        }
        val subscription: Subscription? = mStreamID2Subscription[streamID]
        if (subscription == null) {
            mRtcEventHandler?.onSwitchResolutionFailed(
                streamID,
                "40003",
                "not found surefire stream",
            )
            return
        }
        // Only the width and height are changed on the existing subscription. No new subscribe is
        // made.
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

    override fun getParticipants(): MutableList<Participant>? {
        // Reading the lateinit client before assignment would throw, so null is returned instead.
        if (!::mConferenceClient.isInitialized) {
            return null
        }
        if (mConferenceClient.info() == null) {
            return null
        }
        return mConferenceClient.info().getParticipants()
    }

    override fun getRemoteStream(): MutableList<RemoteStreamWrapper>? {
        // This returns a read-only view of the list, not a copy. The lock covers only creating the
        // view, and later changes to the list show through it.
        synchronized(streamLock) {
            return Collections.unmodifiableList(conferenceStreamWrapperList)
        }
    }

    override fun setVoiceActiveStatus(active: Boolean) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.setVoiceActiveStatusFailed(
                "40001",
                "Not logged in"
            )
            return
        }
        if (TextUtils.isEmpty(RoomManager.getInstance().getRoomId())) {
            mRtcEventHandler?.setVoiceActiveStatusFailed(
                "50001",
                "Not joined room"
            )
            return
        }
        // Returns at once. The status change runs on the IO dispatcher, not on the caller's
        // thread.
        coroutineScope.launch(Dispatchers.IO) {
            setVoiceActiveStatusBlock(active)
        }
    }
}
