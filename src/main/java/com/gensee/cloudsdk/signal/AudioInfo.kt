package com.gensee.cloudsdk.signal

/**
 * 音频包信息
 */
data class AudioInfo(
        val packet: Long ,
        val lostPacket: Long
)
