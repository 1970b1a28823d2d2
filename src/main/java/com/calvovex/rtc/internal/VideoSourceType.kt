package com.calvovex.rtc.internal

// 视频采集类型枚举类
enum class VideoSourceType {
    /**
     * 摄像头
     */
    CAMERA,

    /**
     * 屏幕共享
     */
    SCREEN_CAST;

    /**
     * 实时流有效,切换视频采集时的摄像头方向(默认true)
     */
    var isFront: Boolean = true
}
