/*
 * Reports a failed completion, using the exception message or a fallback text.
 */
package com.torsazo.ticdevice.network

fun completeMultipartUploadExceptionFailure(callback: (Boolean, String?) -> Unit, e: Exception) {
    callback(false, e.message ?: "Unknown error")
}
