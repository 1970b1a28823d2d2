package com.calvovex.rtc.internal

import android.text.TextUtils
import com.meet.adapter.mtsdk.docshare.DocShareInfoRes
import com.calvovex.owt.base.ActionCallback
import com.calvovex.owt.base.OwtError
import com.calvovex.owt.base.PCFactoryProxy
import com.calvovex.owt.conference.Publication
import com.calvovex.rtc.RtcClient
import com.calvovex.rtc.bean.AppserverResponse
import com.calvovex.rtc.bean.RemoteStreamWrapper
import com.calvovex.rtc.bean.RoomInfo
import com.calvovex.rtc.bean.RoomPower
import com.calvovex.rtc.bean.StreamStatus
import com.calvovex.rtc.callback.IRtcEventHandler
import com.calvovex.rtc.config.RoomConfig
import com.calvovex.rtc.screen.ScreenSharingClient
import com.calvovex.rtm.NetManager
import com.calvovex.rtm.RtmClient
import com.calvovex.rtm.base.LogUtil
import com.calvovex.rtm.bean.GroupDetail
import com.calvovex.rtm.listeners.IRtmEventHandler
import com.calvovex.rtm.managers.LoginManager
import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import org.webrtc.RTCStatsReport
import org.webrtc.audio.LegacyAudioDeviceModule

// This file shows part 8 of 10 of the RtcClientImpl class. This part covers room info
// retrieval, local stream statistics and volume, video mode selection, server reconnection,
// and the audio sample callback. It uses these members declared in other parts:
//   fun getMConferenceClient(): ConferenceClient
//   fun getMRtcEventHandler(): IRtcEventHandler?
//   fun joinRoom(roomConfig: RoomConfig)
//   fun setUserGroup(userGroup: GroupUserDetail?)
class RtcClientImpl : RtcClient, IRtmEventHandler,
    LegacyAudioDeviceModule.SamplesReadyCallback {

    val TAG = "RtcClientImpl"
    private var mRtcEventHandler: IRtcEventHandler? = null

    private var mPublication: Publication? = null
    private var mScreenPublication: Publication? = null

    private val coroutineScope: CoroutineScope
    private var rtmClient: RtmClient

    private var mLocalOption: LocalStreamConfiguration? = null
    var mCurrentReconnectCount = 0                    //当前重连次数
    private var conferenceStreamWrapperList = ArrayList<RemoteStreamWrapper>()

    private var roomConfig: RoomConfig? = null

    /**
     * CAMERA reads mPublication and SCREEN_CAST reads mScreenPublication. Any other source type
     * reports nothing at all.
     */
    override fun getLocalStreamStats(videoSourceType: VideoSourceType) {
        when (videoSourceType) {
            VideoSourceType.CAMERA -> {
                mPublication.let {
                    if (it == null) {
                        // With no publication, the failure is reported as code "40008". If no
                        // handler is set, the call returns silently.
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
                                // The stats report is assumed to be non-null on success.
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
     * When mPublication is null, onFailure runs at once on the calling thread with "publication is
     * null". A null volume is reported as 0 and a null error message as "".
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
     * The login check runs before the room check, so a caller that is not logged in always gets
     * "40001", even when no room is joined.
     */
    override fun getRoomInfo() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.getRoomInfoFailed("40001", "Not logged in")
            return
        }

        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.getRoomInfoFailed("50001", "Not joined room")
            return
        }

        // Both app-server requests run concurrently on the IO dispatcher. The handler callback is
        // therefore invoked off the calling thread.
        coroutineScope.launch(Dispatchers.IO) {
            val task1 = async { roomInfoTask1() }
            val task2 = async { roomInfoTask2() }

            val response1: AppserverResponse<Boolean> = task1.await()
            val response2: AppserverResponse<Boolean> = task2.await()

            // Success needs both responses to succeed. If both fail, only response1's error is
            // reported.
            when {
                response1.isSuccess && response2.isSuccess -> {
                    mRtcEventHandler?.getRoomInfoSuccess(createRoomInfo())
                }
                !response1.isSuccess -> {
                    mRtcEventHandler?.getRoomInfoFailed(response1.errorCode, response1.errorMessage)
                }
                else -> {
                    mRtcEventHandler?.getRoomInfoFailed(response2.errorCode, response2.errorMessage)
                }
            }
        }
    }

    override fun getRoomSessionToken(): String {
        return MtAdapterTools.get().sessionToken
    }

    private fun createRoomInfo(): RoomInfo {
        // 获取房间信息
        val roomInfo = RoomInfo().apply {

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

            // Building the info also updates RoomManager state. Room lock is set only when auth is
            // 1, and name modification only when cname is 1.
            val groupDetail = rtmClient.getGroupDetail(RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid)
            RoomManager.getInstance().setRoomLock(groupDetail.groupBaseInfo.auth == 1)
            RoomManager.getInstance().setModifyName(groupDetail.groupBaseInfo.cname == 1)
            // The group entry for the current user is passed to setUserGroup, or null when that
            // uid is not in the list.
            setUserGroup(groupDetail.groupUserInfo?.find {
                it.uid == LoginManager.getInstance().lastLogedUser.m_sUid
            })

            setRoomPower(RoomPower().apply {
                setAudio(groupDetail.groupBaseInfo.audio)
                setVideo(groupDetail.groupBaseInfo.video)
                setShare(groupDetail.groupBaseInfo.share)
                setSpeak(groupDetail.groupBaseInfo.speak)
                setNote(groupDetail.groupBaseInfo.note)
                setAuth(groupDetail.groupBaseInfo.auth)
            })
        }
        return roomInfo
    }

    override fun getRoomPowerAndParticipantsPower() {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.getRoomPowerAndParticipantsPowerFailed("40001", "Not logged in")
            return
        }

        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.getRoomPowerAndParticipantsPowerFailed("50001", "Not joined room")
            return
        }

        // This only starts the download. No success callback is sent from this method.
        rtmClient.downloadSingleGroupDetail(RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid)

    }

    /**
     * Each source type and quality pair selects one field-trial string. Any other source type
     * passes an empty string.
     */
    override fun setMode(videoSourceType: VideoSourceType, sendMode: VideoQuality) {
        val playerValue = when (videoSourceType) {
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
        getMConferenceClient().setVideoMode(playerValue)
    }

    /**
     * Failures return null and are also reported through getRoomDetailFailed.
     */
    override fun getLocalRoomDetail(): GroupDetail? {
        if (!LoginManager.getInstance().checkLoginStatus()) {
            mRtcEventHandler?.getRoomDetailFailed("40001", "Not logged in")
            return null
        }

        if (TextUtils.isEmpty(RoomManager.getInstance().roomId)) {
            mRtcEventHandler?.getRoomDetailFailed("50001", "Not joined room")
            return null
        }

        return rtmClient.getGroupDetail(RoomManager.getInstance().groupId, RoomManager.getInstance().groupCid)
    }

    //服务器重连
    fun reconnectServer() {
        if (mLocalOption == null) {
            return
        }
        // The count is logged before it is incremented, so the log shows the number of earlier
        // attempts.
        LogUtil.e(TAG, "reconnect server...,count:${mCurrentReconnectCount}.")
        mCurrentReconnectCount++

        for (wrapper in conferenceStreamWrapperList) {
            // Only the local user's own stream is matched. The merge flags then carry its current
            // audio and video on/off state into the rejoin.
            if (wrapper.getStreamInfo()?.getUser()?.getUid() == rtmClient.getLoginUserInfo()?.uid) {
                mLocalOption?.getOption().apply {
                    this!!.setMergeVideo(wrapper.getStreamInfo()?.getVideoStatus() == StreamStatus.ON)
                    this!!.setMergeAudio(wrapper.getStreamInfo()?.getAudioStatus() == StreamStatus.ON)
                }

            }
        }
        // The rejoin happens only when a room config has been kept. Otherwise, only the counter
        // and merge flags change.
        roomConfig?.let { joinRoom(it); return }

    }

    fun haveControl() =
        if (LoginManager.getInstance().lastLogedUser.m_appid == "cloud_webcast") { true } else {
            RoomManager.getInstance().getHostUid() == LoginManager.getInstance().lastLogedUser.m_sUid
        }


    /**
     * Each callback takes at most one queued chunk of screen-share audio. That chunk overwrites
     * the samples starting at audioSamples.offset.
     */
    override fun onWebRtcAudioRecordSamplesReady(audioSamples: LegacyAudioDeviceModule.AudioSamples) {
        val audioData = ScreenSharingClient.mAudioDataRecorded?.poll()
        val record: ByteArray? = audioData?.mData
        if (record != null && audioSamples.data != null) {
            var offset: Int = audioSamples.offset
            for (aRecord in record) {
                audioSamples.data[offset++] = aRecord
            }
        } else {
            // When nothing is queued, the whole buffer is zeroed from index 0, so silence is sent
            // in place of the recorded samples.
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

    override fun setMsgStatus(msgIds: ArrayList<String>, time: Long): Boolean {
        // Message status is set with the "group" type for the current room's group.
        return NetManager.getInstance().setUserMsgStatusFromServer("group",
            RoomManager.getInstance().groupCid,
            RoomManager.getInstance().groupId,
            msgIds,
            time)
    }
}
