package com.calvovex.rtc.constants

/**
 * 应用服务器地址
 */
val APP_SERVER_URL = "appserver.example:7777"

/**
 * SDK版本号
 */
const val SDK_VISION = "1.4.9"
