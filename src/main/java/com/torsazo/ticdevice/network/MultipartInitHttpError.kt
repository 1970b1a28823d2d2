/*
 * Reports failure with no id and a message carrying the HTTP status.
 */
package com.torsazo.ticdevice.network

/**
 * initiate 请求 HTTP 失败时回调错误
 */
internal fun multipartInitHttpError(
    callback: (String?, String?) -> Unit,
    code: Int
) {
    callback(null, "initiate failed: HTTP $code")
}
