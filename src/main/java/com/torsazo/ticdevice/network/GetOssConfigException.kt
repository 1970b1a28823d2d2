/*
 * Fails an OSS config callback with the exception's message, or "Unknown error" if it has none.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OssConfig

internal fun reportOssException(callback: (OssConfig?, String?) -> Unit, e: Exception) {
    callback(null, e.message ?: "Unknown error")
}
