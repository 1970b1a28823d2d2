package com.calvovex.rtc

import android.content.Context
import com.calvovex.adapter.msgdefine.MsgStruct
import com.calvovex.adapter.roster.IRosterBase
import com.calvovex.owt.conference.Participant
import com.calvovex.rtc.bean.PollPeriod
import com.calvovex.rtc.bean.RemoteStreamWrapper
import com.calvovex.rtc.bean.SubscribeStreamOptions
import com.calvovex.rtc.bean.UserStreamInfo
import com.calvovex.rtc.callback.IRtcEventHandler
import com.calvovex.rtc.config.RoomConfig
import com.calvovex.rtc.constants.SDK_VISION
import com.calvovex.rtc.internal.LocalStreamConfiguration
import com.calvovex.rtc.internal.RESOLUTION
import com.calvovex.rtc.internal.RtcClientImpl
import com.calvovex.rtc.internal.VideoQuality
import com.calvovex.rtc.internal.VideoSourceType
import com.calvovex.rtm.bean.CCAccount
import com.calvovex.rtm.bean.ChatRoomConfig
import com.calvovex.rtm.bean.GroupDetail
import com.calvovex.rtm.bean.GroupUserBaseInfo
import com.calvovex.rtm.bean.RoomPermission
import com.calvovex.rtm.bean.RoomUserPermission
import com.calvovex.rtm.bean.VisitorInfo
import com.calvovex.rtm.internal.IMSdkHelper
import com.meet.adapter.mtsdk.VoiceLayout
import com.meet.adapter.mtsdk.docshare.DocShareInfoRes
import org.webrtc.SurfaceViewRenderer

/**
 * 音视频会议客户端：登录、房间、本地与远端流、房间内消息与权限。结果通过 IRtcEventHandler 回调。
 */
interface RtcClient {

    companion object {
        @Volatile
        private var rtcClient: RtcClientImpl? = null

        /**
         * 初始化 SDK（日志目录、IM SDK）
         */
        fun init(context: Context) {
            IMSdkHelper.init(context)
        }

        fun create(context: Context, eventHandler: IRtcEventHandler?): RtcClient {
            IMSdkHelper.init(context)
            val client = RtcClientImpl(context, eventHandler)
            rtcClient = client
            return client
        }

        fun getSdkVersion(): String = SDK_VISION

        /**
         * 最近创建的客户端
         */
        fun getRtcClient(): RtcClientImpl? = rtcClient
    }

    fun initMeetServer(server: String): Boolean

    fun initIMServer(server: String): Boolean

    fun initDatabasePath(path: String): Boolean

    fun setDeviceID(deviceID: String)

    fun login(account: CCAccount)

    fun registerUser(ccAccount: CCAccount): VisitorInfo?

    fun logout()

    fun createRoom(roomName: String)

    fun joinRoom(roomConfig: RoomConfig)

    fun joinChatRoom(roomConfig: ChatRoomConfig)

    fun leaveRoom()

    fun endRoom()

    fun getRoomInfo()

    fun getRoomSessionToken(): String

    fun getLocalRoomDetail(): GroupDetail?

    fun getRoomPowerAndParticipantsPower()

    fun getParticipants(): MutableList<Participant>?

    fun getRemoteStream(): MutableList<RemoteStreamWrapper>?

    fun publish(videoSourceType: VideoSourceType, streamConfiguration: LocalStreamConfiguration?)

    fun unPublishLocal()

    fun resetPublishConfiguration(videoSourceType: VideoSourceType, streamConfiguration: LocalStreamConfiguration)

    fun setMode(videoSourceType: VideoSourceType, sendMode: VideoQuality)

    fun attachLocal(renderer: SurfaceViewRenderer)

    fun startCapture(type: VideoSourceType)

    fun stopCapture(type: VideoSourceType)

    fun switchCamera()

    fun muteLocalAudioStream()

    fun unmuteLocalAudioStream()

    fun muteLocalVideoStream()

    fun unmuteLocalVideoStream()

    fun subscribe(subscribeStreamOptions: SubscribeStreamOptions)

    fun unSubscribe(streamID: String)

    fun switchSubscriptionResolution(streamID: String, resolution: RESOLUTION)

    fun muteRemoteAudioStream(streamId: String)

    fun unmuteRemoteAudioStream(streamId: String)

    fun muteRemoteVideoStream(streamId: String, mute: Boolean)

    fun getStreamStats(streamID: String)

    fun getLocalStreamStats(videoSourceType: VideoSourceType)

    fun getLocalStreamVolume(onSuccess: (volume: Int) -> Unit, onFailure: (error: String) -> Unit)

    fun setVoiceActiveStatus(active: Boolean)

    fun getRoomVideoLayout()

    fun changeRoomVideoLayout(voiceLayout: VoiceLayout?, settleStream: Map<String, UserStreamInfo>?)

    fun setMixStreamPollPeriod(period: PollPeriod)

    fun startRecording()

    fun stopRecording()

    fun inviteUser(users: List<GroupUserBaseInfo>)

    fun cancelInviteUser(users: List<GroupUserBaseInfo>)

    fun applyJoin(roomId: String)

    fun applyJoinGroupResponse(agree: Boolean, uid: String, ucid: String)

    fun setHost(cid: String, uid: String)

    fun regainHost()

    fun setParticipantPower(user: List<GroupUserBaseInfo>, type: RoomUserPermission, value: Int)

    fun kickOutParticipant(participantID: String)

    fun setRoomAttr(type: RoomPermission, value: Int, actMode: Int)

    fun sendTextMessage(content: String)

    fun getRoomMessage(page: Int, count: Int, endTime: Long): List<MsgStruct>

    fun getUnReadRoomMessageCount(): Long

    fun downloadHistoryMessage(roomID: String)

    fun setMsgStatus(msgIds: ArrayList<String>, time: Long): Boolean

    fun getShareDocInfo(): DocShareInfoRes

    fun getDepartmentData(id: String): List<IRosterBase>?

    fun getDepartmentNumber(id: String, path: String): Int?
}
