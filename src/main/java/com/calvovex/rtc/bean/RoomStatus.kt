/*
 * Room status notice held as two nullable strings, both null until assigned.
 */
package com.calvovex.rtc.bean

/**
 * 房间状态通知
 */
class RoomStatus {
    var status: String? = null
    var data: String? = null
}
