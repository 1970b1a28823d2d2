/*
 * type is the engine's member-setting key; CONTROL uses avctl.
 */
package com.calvovex.rtm.bean

// 群成员权限，type 为群成员设置中的名称
enum class RoomUserPermission(val type: String) {
    SPEAK("speak"),
    NOTE("note"),
    VIDEO("video"),
    AUDIO("audio"),
    SORT("sort"),
    CONTROL("avctl"),
    SHARE("share")
}
