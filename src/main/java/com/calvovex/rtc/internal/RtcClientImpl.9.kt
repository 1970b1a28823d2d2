package com.calvovex.rtc.internal

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.calvovex.owt.base.Stream
import com.calvovex.owt.conference.ConferenceClient
import com.calvovex.owt.conference.Participant
import com.calvovex.owt.conference.RemoteStream
import com.calvovex.rtc.RtcClient
import com.calvovex.rtc.bean.AudioData
import com.calvovex.rtc.bean.OwtParticipantUserInfoBean
import com.calvovex.rtc.bean.RemoteStreamWrapper
import com.calvovex.rtc.bean.RoomStatus
import com.calvovex.rtc.bean.StreamStatus
import com.calvovex.rtc.bean.StreamType
import com.calvovex.rtc.bean.VideoLayout
import com.calvovex.rtc.bean.WillStreamInfoBean
import com.calvovex.rtc.bean.owtParticipantBean
import com.calvovex.rtc.callback.IRtcEventHandler
import com.calvovex.rtc.data.StreamDataProvider
import com.calvovex.rtm.RtmClient
import com.calvovex.rtm.base.LogUtil
import com.calvovex.rtm.bean.SessionType
import com.calvovex.rtm.listeners.IRtmEventHandler
import com.calvovex.rtm.util.GsonUtil
import org.json.JSONObject
import org.webrtc.audio.LegacyAudioDeviceModule

class RtcClientImpl : RtcClient, LegacyAudioDeviceModule.SamplesReadyCallback, IRtmEventHandler {
    private val TAG = javaClass.name

    lateinit var conferenceStreamWrapperList: ArrayList<RemoteStreamWrapper>
        private set

    lateinit var rtmClient: RtmClient
        private set

    private var mCurrentReconnectCount = 0
    private var mMaxReconnectCount = 0

    override fun downloadHistoryMessage(roomID: String) {
        // An empty roomID requests personal-session history. Only the current room's id requests
        // group history, and any other id does nothing.
        if (roomID.isEmpty()) {
            rtmClient.requestHistoryMessage(RoomManager.getInstance().groupId,
                RoomManager.getInstance().groupCid, SessionType.PERSION)
        } else if (TextUtils.equals(roomID, RoomManager.getInstance().roomId)) {
            rtmClient.requestHistoryMessage(RoomManager.getInstance().groupId,
                RoomManager.getInstance().groupCid, SessionType.GROUP)
        }
    }

    override fun onAllGroupDetailDownloadSuccess() {}

    override fun onGroupCreateFailed() {}

    override fun onGroupCreateSuccess(gid: String?, cid: String?) {}

    override fun onGroupListUpdateFailed() {}

    override fun onGroupListUpdateSuccess() {}

    /**
     * Turns conference events into IRtcEventHandler callbacks and keeps
     * conferenceStreamWrapperList in step. Both lateinit properties must be set before the first
     * event, or access throws.
     */
    inner class ConferenceObserver(eventHandler: IRtcEventHandler?) : ConferenceClient.ConferenceClientObserver {
        private val TAG: String = "ConferenceObserver"
        val eventHandler: IRtcEventHandler? = eventHandler

        private val audioCSRCDataList = ArrayList<AudioData>()
        private val videoCSRCDataList = ArrayList<VideoLayout>()
        private val userPotionInfo = ArrayList<String>()


        override fun onStreamAdded(remoteStream: RemoteStream) {
            val completedRemoteStreamWrapper = completeStreamInfo(remoteStream)

            conferenceStreamWrapperList.add(completedRemoteStreamWrapper)

            eventHandler?.onStreamAdd(completedRemoteStreamWrapper)
        }

        /**
         * Builds the wrapper from the stream's source kind. It also updates StreamDataProvider
         * and, for forwarded streams, the matching participant.
         */
        fun completeStreamInfo(remoteStream: RemoteStream):RemoteStreamWrapper {
            val remoteStreamWrapper = RemoteStreamWrapper()

            if (remoteStream.streamSourceInfo.videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.MIXED){
                // Holds only the latest mixed stream and overwrites any earlier one.
                StreamDataProvider.getStreamData().remoteStream = remoteStream
                remoteStreamWrapper.stream = remoteStream
                // The id suffix picks the type: an id ending "common" is MIX, one ending "live2"
                // is LIVE, and anything else is REMOTE.
                if (remoteStream.id().endsWith("common")) {
                    remoteStreamWrapper.streamType = StreamType.MIX
                } else if (remoteStream.id().endsWith("live2")) {
                    remoteStreamWrapper.streamType = StreamType.LIVE
                } else {
                    remoteStreamWrapper.streamType = StreamType.REMOTE
                }
            } else if (remoteStream.streamSourceInfo.videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.SCREEN_CAST){
                StreamDataProvider.getStreamData().shareStream = remoteStream
                val willStreamInfoBean = GsonUtil.json2Bean(remoteStream.streamSourceInfoJsonFormat.toString(), WillStreamInfoBean::class.java)
                //info.type
                if (willStreamInfoBean?.info?.type == "streaming") {
                    remoteStreamWrapper.streamType = StreamType.FILE_SHARE
                } else {
                    remoteStreamWrapper.streamType = StreamType.SHARE
                }

                remoteStreamWrapper.stream = remoteStream
                // Screen-cast source info is expected to parse. The user block inside it is
                // optional.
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
                // Only "forward" streams become SINGLE. Any other non-mixed, non-screen stream is
                // returned with default fields and no stream set.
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

                        // Links the first participant with the same uid to this stream.
                        val participant = getParticipants()?.firstOrNull { it.uid == user.uid }
                        participant?.streamId = remoteStream.id()

                        var videoStatus: String? = null
                        if (willStreamInfoBean.media?.video != null){
                            videoStatus = willStreamInfoBean.media?.video?.status
                        }

                        // Only "active" and "inactive" change the status. Any other value leaves
                        // both fields as they were.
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

        override fun onStreamEnded(remoteStream: RemoteStream) {
            // Streams are matched by id. Only the first match is removed, and the handler is
            // notified even when none matched.
            val streamWrapper = conferenceStreamWrapperList.firstOrNull { it.stream?.id() == remoteStream.id() }
            if (streamWrapper != null){
                conferenceStreamWrapperList.remove(streamWrapper)
            }
            // The handler gets a wrapper rebuilt from the stream, not the entry removed from the
            // list. Rebuilding also rewrites the shared stream data and the matching participant's
            // status again.
            eventHandler?.onStreamEnded(completeStreamInfo(remoteStream))
        }

        override fun onRoomStatusChanged(jsonObject: JSONObject?) {
            val roomstatus: RoomStatus? = GsonUtil.json2Bean(jsonObject.toString(), RoomStatus::class.java)
             // These checks are independent, so one status event can fire more than one callback.
             if (roomstatus?.data == "will destroy") {
                eventHandler?.onRoomWillDestroy()
            }
            // 会议关闭
            if (roomstatus?.status == "destroy") {
                eventHandler?.onRoomEnd()
            }
            //全员静音
            if (roomstatus?.status == "update") {
                if (roomstatus.data != "active") {
                    eventHandler?.onRoomAudioChanged(1)

                    //全体静音
                } else {
                    //取消全体静音
                    eventHandler?.onRoomAudioChanged(0)
                }
            }
        }

        override fun onParticipantJoined(participant: Participant) {

            expandUserData(participant)
            eventHandler?.onParticipantJoined(participant)
        }

        override fun onParticipantLeave(participant: Participant) {
            eventHandler?.onParticipantLeave(participant)
        }

        fun expandUserData(participant: Participant){
            val json = participant.participantInfo.toString()
            val jsonBean: owtParticipantBean? = GsonUtil.json2Bean(json, owtParticipantBean::class.java)
            if (jsonBean == null) return
            var bytes = ByteArray(0)
            try {
                // The participant's "user" field is Base64 of a user-info JSON. A decode failure
                // returns before any participant field is set.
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

            // Group detail is matched on both uid and cid, and only the first match is used. Its
            // name replaces the one decoded above.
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

        override fun onServerDisconnected(vararg objects: Any?) {
            LogUtil.e(TAG, "onServerDisconnected")

            // A disconnect that carries a payload is reported at once. One without a payload is
            // treated as a lost connection and retried while attempts remain.
            if (objects.isNotEmpty()) {
                //有参数
                try {
                    val jsonObject = objects[0] as JSONObject
                    LogUtil.e(TAG, "drop消息$jsonObject")
                    if (jsonObject.has("origin")) {
                        val origin = jsonObject.getString("origin")
                        // The participant id is the second dot-separated part of "origin", so
                        // "a.b.c" gives "b". An origin with no dot throws here and is reported
                        // below as null.
                        val participantId = origin.split(".")[1]
                        eventHandler?.onRoomDisconnected(participantId)
                    } else {
                        eventHandler?.onRoomDisconnected(null)

                    }
                } catch (e: Exception) {
                    // Any parse failure, such as a first argument that isn't a JSONObject or a
                    // malformed origin, still reports the disconnect, so the caller leaves the
                    // room.
                    eventHandler?.onRoomDisconnected(null)//确保离开房间
                    LogUtil.e(TAG, e.toString())/*异常日志*/

                }

            } else if (objects.isEmpty()) {
                //参数为空
                //发起OWT重连
                if (mCurrentReconnectCount < mMaxReconnectCount) {
                    reconnectServer()
                } else {
                    //如果重连次数用完了,则判断为离开房间
                    eventHandler?.onRoomDisconnected(null)
                }
            }
        }
    }
}
