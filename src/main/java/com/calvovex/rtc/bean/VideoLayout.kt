package com.calvovex.rtc.bean

/**
 * 混流画面中一个区域的布局
 */
data class VideoLayout(val region: Region, val isScreenSharing: Boolean, val isMainScreen: Boolean)
