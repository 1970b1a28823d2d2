package com.calvovex.rtc.config

/**
 * 房间配置信息
 */
class RoomConfig {
    /**
     * 是否强制加入房间
     */
    var forceJoin = false

    /**
     * 房间id
     */
    var roomID: String = ""

    /**
     * 密码
     */
    var passcode: String = ""

    /**
     * 房间token
     */
    var roomToken : String = ""

    /**
     * 会话token
     */
    var sessionToken: String = ""

    /**
     * SDK类型,"Android"
     */
    var sdkType: String = "Android"

    /**
     * 昵称
     */
    var nickName: String = ""

}
