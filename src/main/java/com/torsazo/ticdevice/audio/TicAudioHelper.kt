package com.torsazo.ticdevice.audio

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Opus/Wav 音频播放与转换工具。
 *
 * 内部使用 [OpusPlayer] 和 [OpusConverter] 完成实际工作。
 */
class TicAudioHelper {
    private val player = OpusPlayer()
    /**
     * One thread, so conversions run one at a time in the order submitted, and each callback runs
     * on this thread, not the caller's.
     */
    private val convertExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** 是否正在播放。 */
    fun isPlaying(): Boolean = player.isPlaying

    /** 是否处于暂停状态。 */
    fun isPaused(): Boolean = player.isPaused

    /** 当前音频总时长（毫秒）。 */
    fun getDurationMs(): Int = player.durationMs

    /**
     * 播放本地 Opus 文件。
     *
     * @param filePath Opus 文件本地路径
     * @param listener 播放事件回调
     */
    fun playOpusFile(filePath: String, listener: OpusPlaybackListener? = null) {
        // The listener is set before play starts, so it gets events from the start; calling with
        // no listener passes null.
        player.setListener(listener)
        player.play(filePath)
    }

    /** 停止播放。 */
    fun stop() = player.stop()

    /** 暂停播放。*/
    fun pause() = player.pause()

    /** 恢复播放。 */
    fun resume() = player.resume()

    /** 播放/暂停 切换。 */
    fun playOrPause() = player.playOrPause()

    /** 跳转到指定时间（毫秒）。 */
    fun seekTo(millisecond: Int) = player.seekTo(millisecond)

    /** 设置倍速播放。 */
    fun setSpeed(speed: Float) = player.setSpeed(speed)

    /** 异步将 Opus 转为 WAV。 */
    fun convertOpusToWav(inPath: String, outPath: String, callback: (Boolean) -> Unit) {
        convertExecutor.submit {
            // submit() keeps any exception in the discarded Future, so if this throws, callback is
            // never called.
            callback(OpusConverter.convertOpusToWav(inPath, outPath))
        }
    }

    /** 同步将 Opus 转为 WAV。 */
    fun convertOpusToWavSync(inPath: String, outPath: String): Boolean {
        return OpusConverter.convertOpusToWav(inPath, outPath)
    }

    /** 停止播放并释放资源。 */
    fun release() {
        player.stop()
        // shutdownNow() drops queued conversions and interrupts the one running; convertOpusToWav
        // afterwards is rejected by the executor.
        convertExecutor.shutdownNow()
    }
}
