package com.calvovex.rtc.bean

/**
 * 混流轮询周期（秒）
 */
data class PollPeriod(val seconds: Int)
