/*
 * SENDING is reported when a text goes to the engine, and SUCCESS when it comes back as own.
 */
package com.calvovex.rtm.bean

// 消息发送状态
enum class MessageStatus {
    SENDING,
    SUCCESS,
    FAILED
}
