/*
 * Fails an OSS config callback with a null config and the given message.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OssConfig

internal fun reportOssMessage(callback: (OssConfig?, String?) -> Unit, msg: String) {
    callback(null, msg)
}
