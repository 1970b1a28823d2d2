/*
 * Fails an OSS config callback with a message that carries the server's numeric code.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OssConfig

internal fun reportOssServerError(callback: (OssConfig?, String?) -> Unit, code: Int) {
    callback(null, "Server error: code=$code")
}
