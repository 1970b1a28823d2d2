/*
 * Reports failure with no id and the exception's message, or a fallback text.
 */
package com.torsazo.ticdevice.network

/**
 * 发生异常时返回错误
 */
internal fun multipartInitException(
    callback: (String?, String?) -> Unit,
    e: Exception
) {
    callback(null, e.message ?: "Unknown error")
}
