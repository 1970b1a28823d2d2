package com.calvovex.rtc.internal

import com.calvovex.owt.conference.ConferenceClient
import com.calvovex.owt.conference.Publication
import com.calvovex.owt.conference.RecordingStatus
import com.calvovex.owt.utils.OwtVideoCapturer
import com.calvovex.rtc.RtcClient
import com.calvovex.rtc.bean.Area
import com.calvovex.rtc.bean.Region
import com.calvovex.rtc.bean.StreamContain
import com.calvovex.rtc.bean.StreamStatus
import com.calvovex.rtc.bean.VideoLayout
import com.calvovex.rtc.callback.IRtcEventHandler
import com.calvovex.rtc.util.to32bitString
import com.calvovex.rtc.util.toDecimal
import com.calvovex.rtm.base.LogUtil
import com.calvovex.rtm.listeners.IRtmEventHandler
import java.util.ArrayList
import org.json.JSONObject
import org.webrtc.audio.LegacyAudioDeviceModule

class RtcClientImpl : RtcClient, IRtmEventHandler, LegacyAudioDeviceModule.SamplesReadyCallback {

    private val TAG =""
    var videoCapturer: OwtVideoCapturer? = null


    var mScreenPublication: Publication? = null



    internal inner class ConferenceObserver constructor(
            private val eventHandler: IRtcEventHandler?,
            private val TAG: String,
            private val videoCSRCDataList: ArrayList<VideoLayout>,
            private val userPotionInfo: ArrayList<String>

    ) : ConferenceClient.ConferenceClientObserver {

        override fun onStreamUpdate(
                streamID: String,
                updateInfo: JSONObject?,
                origin: String?
        ) {
            LogUtil.d(
                    TAG,
                    "targetStreamId:" + streamID + "\nupdateInfo:" + updateInfo
            )
            var audioIsOn = false
            // Either lookup may find nothing. The missing record is then skipped, but the handler
            // is still notified.
            val streamWrapper =
                    conferenceStreamWrapperList.firstOrNull { streamWrapper -> streamWrapper.stream?.id() == streamID }
            val info = streamWrapper?.streamInfo

            val participantInfo = getParticipants()?.firstOrNull { it.streamId == streamID }
            // Any value other than "active" counts as off. A null updateInfo matches no field
            // below, so no status changes and no event fires.
            if (updateInfo?.getString("value") == "active") {
                audioIsOn = true
            }

            when (val updateField = updateInfo?.getString("field")
            ) {
                "audio.status" -> {
                    if (audioIsOn) {
                        info?.audioStatus = StreamStatus.ON
                        participantInfo?.audioStatus = StreamStatus.ON
                    } else {
                        info?.audioStatus = StreamStatus.OFF
                        participantInfo?.audioStatus = StreamStatus.OFF
                    }
                    eventHandler?.onStreamUpdate(
                            streamID,
                            StreamContain.AUDIO,
                            audioIsOn,
                            origin
                    )
                }

                "video.status" -> {
                    // Video status is driven by the same "active" check on "value" as audio.
                    if (audioIsOn) {
                        info?.videoStatus = StreamStatus.ON
                        participantInfo?.videoStatus = StreamStatus.ON
                    } else {
                        info?.videoStatus = StreamStatus.OFF
                        participantInfo?.videoStatus = StreamStatus.OFF
                    }

                    eventHandler?.onStreamUpdate(
                            streamID,
                            StreamContain.VIDEO,
                            audioIsOn,
                            origin
                    )
                }
            }
        }

        override fun onIceConnected(key: String?) {
        }

        /**
         * The channel-failed event fires before any recovery. A failed publication is then
         * unpublished and republished with its saved options.
         */
        override fun onIceFailed(key: String?) {
            key?.let {
                this@RtcClientImpl.eventHandler?.onChannelFailed(
                        it
                )
            }
            when (key) {
                mPublication?.id() -> {
                    LogUtil.d(TAG, "repub key " + key)
                    unPublish(VideoSourceType.CAMERA)
                    publish(
                            VideoSourceType.CAMERA.apply {
                                setFront(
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
                    // A failed subscription is stopped and resubscribed from its saved retry
                    // options. Streams with no saved options are only stopped.
                    for ((steamID, subscription) in mStreamID2Subscription) {
                        if (subscription.id == key) {
                            subscription.stop()
                            LogUtil.d(TAG, "resub stream id =  " + steamID)
                            val subscribeStreamOptions = mStreamID2RetrySub.get(steamID)
                                    ?: let { continue }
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
         * Unlike a failure, a closed channel is only reported and logged, with no republish or
         * resubscribe.
         */
        override fun onIceClosed(key: String?) {
            key?.let { this@RtcClientImpl.eventHandler?.onChannelClosed(it) }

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
         * Both lists are cleared and refilled on every call. The handler receives the same list
         * instances each time, so their contents change on the next call.
         */
        @Synchronized
        override fun onCsrcChanged(data: IntArray?, video: Boolean) {
            if (!video)
                return

            userPotionInfo.clear()
            videoCSRCDataList.clear()

            // The layout id sits in the low 16 bits of the first CSRC
            val layoutIdBinary = to32bitString(data!![0])
            // For example, a first CSRC of 0x00010003 gives layout id 3.
            val layoutId = toDecimal(layoutIdBinary.subSequence(16, 32).toString())
            RoomManager.getInstance().layoutId = layoutId
            val curLayout = RoomManager.getInstance().allVideoLayout?.firstOrNull {
                it.id == layoutId
            }
            // For an unknown layout id, the handler gets the just-cleared, empty list.
            val layout = curLayout?.region ?: let {
                eventHandler?.onRemoteStreamLayoutChanged(videoCSRCDataList)
                return
            }

            // The remaining CSRCs form a bit string of 12-bit entries, one per region
            val curCSRCList = data.drop(1)
            val bytetoBinaryBuilder: StringBuilder = StringBuilder()
            val BinaryBuilder: StringBuilder = StringBuilder()
            curCSRCList.forEach { PCSRC ->
                bytetoBinaryBuilder.clear()
                // The builder is cleared per CSRC, so each 32-bit string is reversed on its own.
                // Bits are thus appended least significant first; 1 becomes "1" followed by 31
                // zeros.
                BinaryBuilder.append(bytetoBinaryBuilder.append(to32bitString(PCSRC)).reverse())
            }
            var BinaryForPart = BinaryBuilder.toString()
            // Trailing bits that cannot fill a 12-bit entry are dropped. Two CSRCs give 64 bits,
            // which is 5 entries with 4 bits left over.
            while (BinaryForPart.length >= 12) {
                val partinfo = BinaryForPart.subSequence(0, 12).toString()
                userPotionInfo.add(partinfo)
                BinaryForPart = BinaryForPart.subSequence(12, BinaryForPart.length).toString()
            }
            // One layout is produced per region. Regions beyond the decoded entries get a null
            // participant id and both flags false.
            for (i in 0..(layout.size - 1)) {
                var curPID: String? = null
                var isScreenSharing = false
                var isMainScreen = false
                // Entry bits: 10-bit participant id (reversed), screen-sharing flag, main-screen flag
                if (userPotionInfo.size > i) {
                    val userPotionInfoByID = userPotionInfo[i]
                    // The id bits are reversed back so the most significant bit comes first before
                    // conversion.
                    val pidbinary = userPotionInfoByID.subSequence(0, 10).reversed()
                    curPID = toDecimal(pidbinary.toString())
                    isScreenSharing = userPotionInfoByID[10].toString() == "1"
                    isMainScreen = userPotionInfoByID[11].toString() == "1"
                }
                val curregion = layout[i]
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

        override fun onRoomReConnected(conferenceInfo: JSONObject?) {
            // Participants and remote streams are rebuilt before the handlers run, so listeners
            // see the restored state. Group details are fetched last.
            completePrimaryParticipant()
            completePrimaryRemoteStream()
            eventHandler?.onReceiveParticipantChanged(getParticipants())
            eventHandler?.onRoomReConnected()
            getRtmClient().downloadSingleGroupDetail(
                    RoomManager.getInstance().groupId,
                    RoomManager.getInstance().groupCid
            )
        }

    }

}
