package com.calvovex.rtc.bean

/**
 * 订阅时的频道媒体选项
 */
class ChannelMediaOptions
