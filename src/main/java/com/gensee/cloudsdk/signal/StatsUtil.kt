/*
 * Polls stream statistics every second on a Timer: each tick requests the shared live stream's
 * stats and, unless the user is an audience member, the local camera stats. collectStats starts
 * the single timer held in mTimer; stopCollect cancels it.
 */
package com.gensee.cloudsdk.signal

import com.gensee.cloudsdk.core.GSCloudLive
import com.calvovex.rtc.internal.VideoSourceType
import java.util.Timer
import java.util.TimerTask

object StatsUtil {
    private var mTimer: Timer? = null

    fun collectStats(cloudLive: GSCloudLive) {
        run {
            // Cancels any earlier timer so repeated calls leave one polling loop.
            mTimer?.cancel()
            mTimer = Timer()
            mTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    getLiveStreamStats(cloudLive)
                    if (!cloudLive.isSelfAudience) {
                        getLocalStreamStats(VideoSourceType.CAMERA, cloudLive)
                    }
                }
            }, 1000, 1000)
        }
    }

    fun stopCollect() {
        mTimer?.cancel()
        mTimer = null
    }

    private fun getLocalStreamStats(mVideoSourceType: VideoSourceType, cloudLive: GSCloudLive) {
        cloudLive.rtcClient.getLocalStreamStats(mVideoSourceType)
    }

    fun getLiveStreamStats(cloudLive: GSCloudLive) {
        // Without a live stream wrapper the tick requests nothing.
        val remoteStreamWrapper = cloudLive.shareVideoRender.liveStreamWrapper ?: return
        val remoteStream = remoteStreamWrapper.stream!!
        val streamId = remoteStream.id()
        cloudLive.rtcClient.getStreamStats(streamId)
    }
}
