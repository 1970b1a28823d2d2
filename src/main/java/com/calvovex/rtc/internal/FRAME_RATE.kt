/*
 * Supported frame rates, each carrying its frames-per-second count in fps.
 */
package com.calvovex.rtc.internal

// 帧率
enum class FRAME_RATE(val fps: Int) {
    FPS_15(15),
    FPS_30(30),
    FPS_60(60)
}
