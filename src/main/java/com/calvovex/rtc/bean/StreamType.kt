package com.calvovex.rtc.bean

// 远端流类型
enum class StreamType {
    /** 混流 */
    MIX,
    /** 直播流 */
    LIVE,
    /** 其他混流 */
    REMOTE,
    /** 屏幕共享 */
    SHARE,
    /** 文件共享 */
    FILE_SHARE,
    /** 单人流 */
    SINGLE,
    STREAM_SCREEN_TYPE,
    STREAM_NORMAL_TYPE
}
