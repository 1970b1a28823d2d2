package com.torsazo.ticdevice

import com.torsazo.ticdevice.audio.OpusDecode

/**
 * Opus audio frame decoder
 */
internal class TicAudioDecoder(
    private val channels: Int = 1,
    sampleRate: Int = 16000
) {
    private var opusDecode: OpusDecode? = OpusDecode.newDecode(sampleRate, channels)

    /**
     * Decode a single Opus frame into 16-bit PCM bytes.
     * Returns empty bytes if the decoder was released or no samples were produced.
     */
    fun decode(opusData: ByteArray): ByteArray {
        // After destroy() every call yields an empty array instead of touching the released
        // decoder.
        val decoder = opusDecode ?: return ByteArray(0)

        val samples = decoder.decode(opusData)!!
        if (samples.isEmpty()) return ByteArray(0)

        // Output is always mono, whatever the decoder's channel count.
        val mono = if (channels == 2) stereoToMono(samples) else samples
        return shortsToBytes(mono)
    }

    /** Release the native Opus decoder resources and prevent further use. */
    fun destroy() {
        opusDecode?.destroy()
        opusDecode = null
    }

    /** Mix stereo interleaved PCM down to mono with clipping. */
    private fun stereoToMono(stereo: ShortArray): ShortArray {
        // Integer halving drops a trailing unpaired sample, e.g. 5 shorts give 2 mono samples.
        val mono = ShortArray(stereo.size / 2)
        for (i in mono.indices) {
            val left = stereo[i * 2].toInt()
            val right = stereo[i * 2 + 1].toInt()
            // Averaging stays within Short range, e.g. (32767 + 32767) / 2 = 32767; division
            // truncates toward zero, so (-3 + 0) / 2 = -1.
            val mixed = (left + right) / 2
            mono[i] = mixed.coerceIn(-32768, 32767).toShort()
        }
        return mono
    }

    /** Convert 16-bit PCM samples into little-endian bytes. */
    private fun shortsToBytes(shorts: ShortArray): ByteArray {
        val bytes = ByteArray(shorts.size * 2)
        for (i in shorts.indices) {
            val s = shorts[i].toInt()
            // Low byte first, e.g. -2 (0xFFFE) becomes FE, FF.
            bytes[i * 2] = (s and 0xFF).toByte()
            bytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
        }
        return bytes
    }
}
