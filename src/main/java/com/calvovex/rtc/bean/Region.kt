package com.calvovex.rtc.bean

/**
 * 布局中的一个区域及其中显示的参会者
 */
data class Region(val area: Area, val id: String?, val uid: String?, val pid: String?)
