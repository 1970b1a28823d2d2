/*
 * Fixed width and height pairs, all 16:9, from 320 by 180 up to 1920 by 1080.
 */
package com.calvovex.rtc.internal

// 分辨率
enum class RESOLUTION(val width: Int, val height: Int) {
    WH_320_180(320, 180),
    WH_640_360(640, 360),
    WH_960_540(960, 540),
    WH_1280_720(1280, 720),
    WH_1920_1080(1920, 1080)
}
