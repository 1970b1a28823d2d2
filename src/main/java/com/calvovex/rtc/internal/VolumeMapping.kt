/*
 * Maps a raw audio level onto a 0–100 percentage along a logarithmic curve.
 */
package com.calvovex.rtc.internal

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

// 音量映射表
val mapping = arrayListOf(0, 1, 2, 3, 4, 4, 5, 5, 5, 5,
                            6, 6, 6, 6, 6, 7, 7, 7, 7, 8,
                            8, 8, 9, 9, 9, 9, 9, 9, 9, 9,
                            9, 9, 9)
/**
 * 从 [0,32767] 到 [0,100] 的音量转换
 *
 * @param strength 音量
 */
fun getPercentVolume(strength: Int): Int {
    if (strength <= 0) {
        return 0
    }
    if (strength >= Short.MAX_VALUE) {
        return 100
    }
    // Scales the level into 1..10 so that log10 falls in 0..1, and multiplying by 100 gives the
    // percentage; for example, 16383 gives log10(5.5) ≈ 0.74, so 74.
    val logLevel = log10(strength / Short.MAX_VALUE.toFloat() * 9 + 1)
    var percent = (20f * logLevel * 5).toInt()
    percent = max(0, percent);
    percent = min(percent, 100);
    return percent;
}
