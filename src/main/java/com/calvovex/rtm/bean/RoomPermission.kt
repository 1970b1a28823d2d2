/*
 * type is the engine's setting key; keys with no match are dropped.
 */
package com.calvovex.rtm.bean

// 房间属性，type 为群设置中的名称
enum class RoomPermission(val type: String) {
    AUDIO("audio"),
    VIDEO("video")
}
