/*
 * Calls the callback with a null token and the exception message, or "Unknown error".
 */
package com.torsazo.ticdevice.network

internal fun reportLoginException(callback: (String?, String?) -> Unit, e: Exception) {
    callback(null, e.message ?: "Unknown error")
}
