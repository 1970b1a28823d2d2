/*
 * Names the track, audio or video, that onStreamUpdate reports as changed.
 */
package com.calvovex.rtc.bean

// 流中变化的媒体类型
enum class StreamContain {
    AUDIO,
    VIDEO
}
