/*
 * Watches SignalLiveData and logs when a stream's network turns bad or recovers. start() and
 * stop() post to the main looper, so the observer and streamStates are only touched on the main
 * thread. Each EventSignalInfoType keeps its own StreamState and runs a hysteresis on the larger
 * of video and audio loss. Three consecutive readings at or above 20% mark the stream bad, and
 * five consecutive readings below 10% mark it good again. Only these transitions are logged.
 */
package com.gensee.cloudsdk.signal

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import com.gensee.cloudsdk.util.GSLog
import com.calvovex.rtc.signal.EventSignalInfo
import com.calvovex.rtc.signal.EventSignalInfoType
import java.util.Locale
import kotlin.math.max

/**
 * 网络状态实时监听，根据 SignalInfo 的丢包率判断网络状况
 * 监听视频和音频的丢包率变化，作为日志记录。
 */
object NetworkQualityMonitor {

    private const val TAG = "NetworkQualityMonitor"

    // 丢包率判定阈值：超过此值判定为网络差
    private const val BAD_THRESHOLD = 0.20f  // 20%
    // 丢包率恢复阈值：低于此值判定为网络正常（与判定阈值构成滞回区间）
    private const val GOOD_THRESHOLD = 0.10f  // 10%
    // 连续多少次信号超过阈值才判定为丢包
    private const val BAD_CONFIRM_COUNT = 3
    // 连续多少次信号恢复正常才判定为恢复
    private const val GOOD_CONFIRM_COUNT = 5

    private val mainHandler = Handler(Looper.getMainLooper())

    // 每个流类型的网络状态
    private val streamStates = mutableMapOf<EventSignalInfoType, StreamState>()

    private class StreamState {
        // 连续超过阈值的次数
        var badStreak: Int = 0
        // 连续正常的次数
        var goodStreak: Int = 0
        // 当前是否判定为丢包
        var isBad: Boolean = false
    }

    private val observer = Observer<EventSignalInfo> { signal ->
        signal?.let { onSignal(it) }
    }

    /**
     * 开始监听网络质量变化
     */
    fun start() {
        mainHandler.post {
            // Removing first keeps a repeated start() from double-registering. observeForever has
            // no lifecycle, so only stop() detaches it.
            SignalLiveData.removeObserver(observer)
            SignalLiveData.observeForever(observer)
            streamStates.clear()
        }
    }

    /**
     * 停止监听
     */
    fun stop() {
        mainHandler.post {
            SignalLiveData.removeObserver(observer)
            streamStates.clear()
        }
    }

    private fun onSignal(signal: EventSignalInfo) {
        if (signal.end) return

        val signalInfo = signal.getSignalInfo() ?: return
        val type = signal.type ?: return

        // State is created on a type's first signal and lives until start() or stop() clears the
        // map.
        val state = streamStates.getOrPut(type) { StreamState() }

        val videoInfo = signalInfo.videoInfo
        val audioInfo = signalInfo.audioInfo

        // 取视频和音频丢包率中的较大值作为综合判断
        val maxLostRate = max(videoInfo.lostPacketRate, audioInfo.lostPackstsRate)

        // A reading between 10% and 20% resets whichever streak is running.
        if (!state.isBad) {
            // For example, rates 0.25, 0.22, 0.30 log on the third reading. With 0.25, 0.05, 0.25
            // the middle reading resets badStreak to 0.
            if (maxLostRate >= BAD_THRESHOLD) {
                state.badStreak++
                if (state.badStreak >= BAD_CONFIRM_COUNT) {
                    state.isBad = true
                    // Zeroing goodStreak here makes recovery need five fresh good readings.
                    state.goodStreak = 0

                    GSLog.w(
                        TAG,
                        "网络状况差: type=$type, " +
                            "video丢包率=${percent(videoInfo.lostPacketRate)}, " +
                            "audio丢包率=${percent(audioInfo.lostPackstsRate)}, " +
                            "视频码率=${videoInfo.bitrate}kbps, " +
                            "视频帧率=${videoInfo.frameRate}"
                    )
                }
            } else {
                state.badStreak = 0
            }
        } else if (maxLostRate < GOOD_THRESHOLD) {
            state.goodStreak++
            if (state.goodStreak >= GOOD_CONFIRM_COUNT) {
                state.isBad = false
                state.badStreak = 0

                GSLog.i(
                    TAG,
                    "网络状况恢复: type=$type, " +
                        "video丢包率=${percent(videoInfo.lostPacketRate)}, " +
                        "audio丢包率=${percent(audioInfo.lostPackstsRate)}"
                )
            }
        } else {
            state.goodStreak = 0
        }
    }

    // 将比例格式化为百分比文本
    private fun percent(value: Float): String =
        String.format(Locale.US, "%.1f%%", value * 100)

}
