/*
 * Wraps one concentus decoder and a reusable output buffer. Each decode call fills the buffer and
 * returns a trimmed copy. destroy drops the decoder, so later calls return null.
 */
package com.torsazo.ticdevice.audio

import com.torsazo.ticdevice.util.TicLogger
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusException

/**
 * Opus 帧解码器（concentus 纯 Java 实现）。
 */
class OpusDecode private constructor(sampleRate: Int, private val channels: Int) {

    companion object {
        fun newDecode(sampleRate: Int, channels: Int): OpusDecode = OpusDecode(sampleRate, channels)
    }

    private var decoder: OpusDecoder? = OpusDecoder(sampleRate, channels)

    // 一帧最长 120ms
    private val pcm = ShortArray(sampleRate * 120 / 1000 * channels)

    /** 解码一帧 Opus，返回交错的 16 位 PCM；数据损坏或已释放时返回 null。 */
    fun decode(data: ByteArray): ShortArray? {
        val d = decoder ?: return null
        return try {
            val samples = d.decode(data, 0, data.size, pcm, 0, pcm.size / channels, false)
            // The copy trims the result to the decoded length, for example 320 samples for a 20 ms
            // frame, and lets the next call overwrite the buffer.
            pcm.copyOf(samples * channels)
        } catch (e: OpusException) {
            TicLogger.w("Opus 解码失败: ${e.message}")
            null
        }
    }

    fun destroy() {
        decoder = null
    }
}
