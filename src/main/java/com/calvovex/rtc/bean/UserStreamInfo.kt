package com.calvovex.rtc.bean

/**
 * 布局中固定到某个区域的用户流
 */
class UserStreamInfo
