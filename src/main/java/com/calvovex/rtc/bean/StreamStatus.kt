/*
 * Two-state on/off value for an audio or video track.
 */
package com.calvovex.rtc.bean

// 音视频开关状态
enum class StreamStatus {
    ON,
    OFF
}
