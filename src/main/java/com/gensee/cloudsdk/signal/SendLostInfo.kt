package com.gensee.cloudsdk.signal

/**
 * 发送丢包率
 */
data class SendLostInfo(
        val packet: Long,
        val lostPacket: Long,
        val nackPacket: Long
)
