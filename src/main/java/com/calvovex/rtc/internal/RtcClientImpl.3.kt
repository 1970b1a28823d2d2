package com.calvovex.rtc.internal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjection
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.calvovex.owt.base.ActionCallback
import com.calvovex.owt.base.LocalStream
import com.calvovex.owt.base.MediaConstraints
import com.calvovex.owt.base.OwtError
import com.calvovex.owt.base.VideoCapturer
import com.calvovex.owt.conference.Publication
import com.calvovex.owt.utils.OwtMediaProjectionCapturer
import com.calvovex.owt.utils.OwtVideoCapturer
import com.calvovex.rtc.RtcClient
import com.calvovex.rtc.callback.IRtcEventHandler
import com.calvovex.rtc.screen.ScreenSharingClient
import com.calvovex.rtm.base.LogUtil
import com.calvovex.rtm.listeners.IRtmEventHandler
import com.calvovex.rtm.managers.LoginManager
import com.calvovex.rtm.util.GsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.audio.LegacyAudioDeviceModule

class RtcClientImpl : RtcClient, IRtmEventHandler, LegacyAudioDeviceModule.SamplesReadyCallback {

    lateinit var context: Context
        private set
    internal val TAG: String
    private lateinit var coroutineScope: CoroutineScope

    private var videoCapturer: OwtVideoCapturer? = null
    private var mLegacyAudioDeviceModule: LegacyAudioDeviceModule? = null
    private var screenCapturer: VideoCapturer? = null

    var mRtcEventHandler: IRtcEventHandler? = null
        private set
    private var mLocalStream: LocalStream? = null
    var mPublication: Publication? = null
    private var audioTrackConstraints: MediaConstraints.AudioTrackConstraints? = null

    private var mScreenStream: LocalStream? = null
    var mScreenPublication: Publication? = null

    override fun unmuteRemoteAudioStream(streamId: String) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.unmuteRemoteAudioStreamFailed(streamId, "40001", "Not logged in")
            return
        }

        if (TextUtils.isEmpty(RoomManager.getInstance().getRoomId())) {
            mRtcEventHandler?.unmuteRemoteAudioStreamFailed(streamId, "50001", "Not joined room")
            return
        }

        if (!haveControl()) {
            mRtcEventHandler?.unmuteRemoteAudioStreamFailed(streamId, "40007", "Permission denied")
            return
        }

        // The lookup and the blocking request run on the IO dispatcher, so success and failure
        // callbacks arrive off the main thread.
        coroutineScope.launch(Dispatchers.IO) {
            // A stream that is listed but has no user in its info is reported as not found, with
            // the same 40003 code.
            val remoteStreamWrapper = remoteStream?.find { it.stream?.id() == streamId }
            val user = remoteStreamWrapper?.getStreamInfo()?.getUser()

            if (remoteStreamWrapper == null || user == null) {
                mRtcEventHandler?.unmuteRemoteAudioStreamFailed(streamId,
                    "40003",
                    "not found surefire stream")
                return@launch
            }

            // True asks the server to enable audio on the remote stream.
            val response = MtAdapterTools.get().postRoomStreamAudioStatus(streamId, true)
            if (response.isSuccess) {
                mRtcEventHandler?.unmuteRemoteAudioStreamSuccess(streamId)
            } else {
                mRtcEventHandler?.unmuteRemoteAudioStreamFailed(streamId,
                    response.getErrorCode(),
                    response.getErrorMessage())
            }
        }
    }

    override fun muteRemoteVideoStream(streamId: String, mute: Boolean) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.muteRemoteVideoStreamFailed(streamId, mute, "40001", "Not logged in")
            return
        }

        if (TextUtils.isEmpty(RoomManager.getInstance().getRoomId())) {
            mRtcEventHandler?.muteRemoteVideoStreamFailed(streamId, mute, "50001", "Not joined room")
            return
        }

        if (!haveControl()) {
            mRtcEventHandler?.muteRemoteVideoStreamFailed(streamId, mute, "40007", "Permission denied")
            return
        }

        coroutineScope.launch(Dispatchers.IO) {
            val remoteStreamWrapper = remoteStream?.find { it.stream?.id() == streamId }
            val user = remoteStreamWrapper?.getStreamInfo()?.getUser()
            if (remoteStreamWrapper == null || user == null) {
                mRtcEventHandler?.muteRemoteVideoStreamFailed(streamId,
                    mute,
                    "40003",
                    "not found surefire stream")
                return@launch
            }

            // The server call takes an enabled flag, so mute is inverted: muting sends false and
            // unmuting sends true.
            val response = MtAdapterTools.get().postRoomStreamVideoStatus(streamId, !mute)

            if (response.isSuccess) {
                mRtcEventHandler?.muteRemoteVideoStreamSuccess(streamId, mute)
            } else {
                mRtcEventHandler?.muteRemoteVideoStreamFailed(streamId,
                    mute,
                    response.getErrorCode(),
                    response.getErrorMessage())
            }
        }
    }

    /**
     * Synchronized so two concurrent publish calls cannot both pass the null check on the current
     * stream. The publish callbacks run later, outside this lock.
     */
    @Synchronized
    override fun publish(videoSourceType: VideoSourceType, streamConfiguration: LocalStreamConfiguration?) {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.onPublishFailed(videoSourceType, "40001", "Not logged in")
            return
        }

        if (TextUtils.isEmpty(RoomManager.getInstance().getRoomId())) {
            mRtcEventHandler?.onPublishFailed(videoSourceType, "50001", "Not joined room")
            return
        }

        // A null configuration falls back to defaults for options, resolution, frame rate and send
        // mode.
        val localStreamConfiguration: LocalStreamConfiguration = streamConfiguration ?: LocalStreamConfiguration()

        when (videoSourceType) {
            VideoSourceType.CAMERA -> {
                // Only one camera stream at a time; a second publish reports 40005 until the
                // stream field is cleared.
                if (mLocalStream != null) {
                    mRtcEventHandler?.onPublishFailed(videoSourceType, "40005", "stream has been published.")
                    return
                }

                // The capturer is built only when camera permission is granted and video is
                // requested. It captures 1920x1080 at 30 fps, and the output format below sets
                // what is sent.
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && localStreamConfiguration.option.publishVideo
                    && videoSourceType == VideoSourceType.CAMERA
                ) {
                    videoCapturer = OwtVideoCapturer.create(1920,
                        1080,
                        30,
                        true,
                        videoSourceType.isFront())
                }

                // Audio constraints are created only when microphone permission is granted and
                // audio is requested.
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    && localStreamConfiguration.option.publishAudio
                ) {
                    audioTrackConstraints = MediaConstraints.AudioTrackConstraints()
                }
                // With neither video nor audio available there is nothing to publish, so this
                // fails with 40010 and no stream is created.
                if (audioTrackConstraints == null && videoCapturer == null) {
                    mRtcEventHandler?.onPublishFailed(videoSourceType, "40010", "create stream failed")
                    return  // Stop further execution
                }

                mLocalStream = LocalStream(videoCapturer, audioTrackConstraints)
                mLocalStream!!.setOutputFormat(localStreamConfiguration.resolution.width,
                    localStreamConfiguration.resolution.height,
                    localStreamConfiguration.frame.fps)

                // With mergeVideo off, the local stream starts muted.
                mLocalStream!!.isMuted = !localStreamConfiguration.option.mergeVideo

                setMode(videoSourceType, localStreamConfiguration.sendMode)

                LogUtil.d(TAG, "publish mLocalStream = ${GsonUtil.toJson(mLocalStream)}")
                mConferenceClient.publish(mLocalStream, LocalStreamInternalConfig.pubLocalOption,
                    object : ActionCallback<Publication> {
                        override fun onSuccess(result: Publication?) {
                            LogUtil.d(TAG, "publish onSuccess $videoSourceType")
                            // Any earlier camera publication is stopped before the new one
                            // replaces it.
                            mPublication?.stop()
                            mPublication = result
                            // This stores the caller's argument, which may be null, not the
                            // defaulted configuration.
                            mLocalOption = streamConfiguration
                            mRtcEventHandler?.onPublishSuccess(videoSourceType, result!!.id())
                            // The track is published and then muted through the publication when
                            // its merge flag is off. The result goes to the mute callback, not to
                            // the publish result.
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
                            mRtcEventHandler?.onPublishFailed(videoSourceType,
                                error.errorCode.toString(),
                                error.errorMessage)
                        }
                    })
            }

            // Screen sharing keeps its own stream and publication, so it can run beside the camera
            // stream.
            VideoSourceType.SCREEN_CAST -> {
                if (mScreenStream != null) {
                    mRtcEventHandler?.onPublishFailed(videoSourceType, "40005", "stream has been published.")
                    return
                }

                // A missing media projection is rejected with 10001 before any capturer or stream
                // is made.
                localStreamConfiguration.mediaProjection.let {
                    if (it != null) {
                        // The projection is captured at 1920x1080 before scaling to the configured
                        // output format.
                        screenCapturer = OwtMediaProjectionCapturer(it, 1920, 1080, object : MediaProjection.Callback() {
                            // Runs when the user ends sharing from the system UI. The share is
                            // stopped and reported as a publish failure with USER_STOPPED, so
                            // listeners see it end.
                            override fun onStop() {
                                super.onStop()
                                LogUtil.d(TAG, "System stop button clicked - stopping screen share")
                                ScreenSharingClient.stopScreen(context)
                                mRtcEventHandler?.onPublishFailed(VideoSourceType.SCREEN_CAST, "USER_STOPPED", "Screen share stopped by user via system button")
                            }
                        })
                    } else {
                        mRtcEventHandler?.onPublishFailed(videoSourceType, "10001", "非法参数")
                        return
                    }
                }
                // The screen stream carries video only; audio constraints are null.
                mScreenStream = LocalStream(screenCapturer, null)
                mScreenStream!!.setOutputFormat(localStreamConfiguration.resolution.width,
                    localStreamConfiguration.resolution.height,
                    localStreamConfiguration.frame.fps)

                setMode(videoSourceType, localStreamConfiguration.sendMode)

                // This client receives the audio module's recorded samples while screen sharing.
                mLegacyAudioDeviceModule?.setSamplesReadyCallback(this)


                mConferenceClient.publish(mScreenStream, LocalStreamInternalConfig.pubLocalOption,
                    object : ActionCallback<Publication> {
                        override fun onSuccess(result: Publication?) {
                            // Any earlier screen publication is stopped before it is replaced.
                            mScreenPublication?.stop()
                            mScreenPublication = result
                            mScreenOption = streamConfiguration
                            mRtcEventHandler?.onPublishSuccess(videoSourceType, result!!.id())
                        }

                        override fun onFailure(error: OwtError) {
                            mRtcEventHandler?.onPublishFailed(videoSourceType,
                                error.errorCode.toString(),
                                error.errorMessage)
                        }
                    })
            }

            else -> {}
        }
    }

}
