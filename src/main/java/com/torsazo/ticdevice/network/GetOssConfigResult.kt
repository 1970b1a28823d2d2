/*
 * Hands a loaded OSS config to the callback with a null error.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OssConfig

internal fun reportOssConfig(callback: (OssConfig?, String?) -> Unit, config: OssConfig) {
    callback(config, null)
}
