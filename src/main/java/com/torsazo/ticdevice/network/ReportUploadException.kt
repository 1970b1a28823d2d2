/*
 * Reports an upload failure from an exception, using a fallback text when its message is null.
 */
package com.torsazo.ticdevice.network

internal fun reportUploadException(callback: (Boolean, String?) -> Unit, e: Exception) {
    callback(false, e.message ?: "Unknown error")
}
