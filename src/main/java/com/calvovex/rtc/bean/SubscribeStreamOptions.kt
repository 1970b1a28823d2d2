/*
 * Mutable subscription settings: streamID starts empty, and options, like resolution, starts null
 * until set.
 */
package com.calvovex.rtc.bean

import com.calvovex.rtc.internal.RESOLUTION

/**
 * 订阅流的配置
 */
class SubscribeStreamOptions {
    /**
     * 流id
     */
    var streamID: String = ""

    /**
     * 订阅的分辨率，为空时按流本身的分辨率
     */
    var resolution: RESOLUTION? = null

    var options: ChannelMediaOptions? = null
}
