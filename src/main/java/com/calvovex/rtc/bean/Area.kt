package com.calvovex.rtc.bean

/**
 * 布局区域，各边以 "分子/分母" 表示占画布的比例
 */
data class Area(val height: String, val left: String, val top: String, val width: String)
