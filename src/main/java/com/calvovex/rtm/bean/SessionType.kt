/*
 * Its ordinal is written to a sent message's nSesType, so GROUP gives 1.
 */
package com.calvovex.rtm.bean

// 会话类型
enum class SessionType {
    PERSION,
    GROUP
}
