package com.gensee.cloudsdk.signal

/**
 * 接收丢包率
 */
data class ReceiveLostInfo(
        val packet: Long,
        val lostPacket: Long,
        val nackPacket: Long
)
