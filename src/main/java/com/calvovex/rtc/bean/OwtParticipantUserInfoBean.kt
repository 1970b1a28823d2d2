/*
 * Holds three nullable user fields, each null until something assigns it.
 */
package com.calvovex.rtc.bean

/**
 * 参会者 user 字段解码后的用户信息
 */
class OwtParticipantUserInfoBean {
    var cid: String? = null
    var uid: String? = null
    var name: String? = null
}
