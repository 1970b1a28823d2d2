package com.calvovex.rtc.bean

/**
 * 参会者信息，user 为 Base64 编码的用户信息 JSON
 */
class owtParticipantBean {
    var user: String? = null
    var ptid: String? = null
    var platform: String? = null
}
