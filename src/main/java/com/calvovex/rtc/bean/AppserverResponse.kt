/*
 * Wraps an app-server reply; isSuccess is true only for code 200, and errorMessage just returns
 * message.
 */
package com.calvovex.rtc.bean

/**
 * 应用服务器的应答：code 200 为成功，失败时 errorCode 与 message 说明原因
 */
data class AppserverResponse<T>(
    val code: Int,
    val message: String,
    val errorCode: String,
    val resultInfo: T?
) {
    val isSuccess: Boolean
        get() = code == 200

    val errorMessage: String
        get() = message
}
