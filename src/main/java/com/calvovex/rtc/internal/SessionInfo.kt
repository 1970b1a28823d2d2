package com.calvovex.rtc.internal

/**
 * 刷新后的会话token
 */
data class SessionInfo(val sessionToken: String)
