package com.calvovex.rtc.internal

// 视频发送模式
enum class VideoQuality {
    /**
     * 自动平衡
     */
    AUTO,

    /**
     * 清晰优先
     */
    QUALITY_PREFER,

    /**
     * 流畅优先
     */
    FLUENCY_PREFER
}
