/*
 * Reads a whole file of fixed 80-byte Opus frames, decodes each one through a single OpusDecode
 * and joins the pieces into one PCM array. convertOpusToWav puts that array behind a 44-byte
 * little-endian RIFF/WAVE header and writes the result out. OpusPlayer also calls decodeFile
 * directly. Read, decode and write failures are logged and come back as null or false.
 */
package com.torsazo.ticdevice.audio

import com.torsazo.ticdevice.util.TicLogger
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 设备录音文件（16kHz 单声道，20ms 一帧、32kbps 恒定码率，即每帧 80 字节的 Opus 帧序列）
 * 的解码与 WAV 转换。
 */
object OpusConverter {
    const val SAMPLE_RATE = 16000
    const val CHANNELS = 1
    const val FRAME_BYTES = 80

    /** 解码整个文件为 PCM；读不到或解码失败返回 null，末尾不足一帧的数据忽略。 */
    fun decodeFile(path: String): ShortArray? {
        val bytes = try {
            File(path).readBytes()
        } catch (e: IOException) {
            TicLogger.e("读取 Opus 文件失败: $path", throwable = e)
            return null
        }
        // Integer division drops a partial tail: a 250-byte file gives 3 frames and its last 10
        // bytes are skipped, while a file under 80 bytes yields null.
        val frames = bytes.size / FRAME_BYTES
        if (frames == 0) return null
        val decoder = OpusDecode.newDecode(SAMPLE_RATE, CHANNELS)
        val parts = ArrayList<ShortArray>(frames)
        try {
            for (i in 0 until frames) {
                // One bad frame makes the whole file return null, and the finally block still
                // releases the decoder on that early return.
                parts.add(decoder.decode(bytes.copyOfRange(i * FRAME_BYTES, (i + 1) * FRAME_BYTES)) ?: return null)
            }
        } finally {
            decoder.destroy()
        }
        // Frames can decode to different lengths, so the total is summed before the parts are
        // concatenated.
        val pcm = ShortArray(parts.sumOf { it.size })
        var at = 0
        for (part in parts) {
            part.copyInto(pcm, at)
            at += part.size
        }
        return pcm
    }

    /** Opus 转 16 位 PCM WAV，成功返回 true。 */
    fun convertOpusToWav(inPath: String, outPath: String): Boolean {
        val pcm = decodeFile(inPath) ?: return false
        // For one second of audio, 16000 samples give a dataSize of 32000, a RIFF size of 36 +
        // 32000, a byte rate of 32000 and a block align of 2.
        val dataSize = pcm.size * 2
        val buffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(CHANNELS.toShort())
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * CHANNELS * 2).putShort((CHANNELS * 2).toShort()).putShort(16)
        buffer.put("data".toByteArray()).putInt(dataSize)
        pcm.forEach { buffer.putShort(it) }
        return try {
            File(outPath).writeBytes(buffer.array())
            true
        } catch (e: IOException) {
            TicLogger.e("写入 WAV 失败: $outPath", throwable = e)
            false
        }
    }
}
