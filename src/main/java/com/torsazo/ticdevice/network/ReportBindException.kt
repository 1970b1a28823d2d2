/*
 * Turns a caught exception into a failed bind result, using its message, or "Unknown error" when
 * the message is null.
 */
package com.torsazo.ticdevice.network

internal fun reportBindException(callback: (success: Boolean?, data: Map<String, Any>?, error: String?) -> Unit, e: Exception) {
    callback(false, null, e.message ?: "Unknown error")
}
