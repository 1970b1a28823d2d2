/*
 * Fails an OSS config callback with a null config and a fixed message asking the caller to set a
 * token first.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OssConfig

internal fun reportOssMissingToken(callback: (OssConfig?, String?) -> Unit) {
    callback(null, "认证失败，请先调用 TicDevice.setAuthToken() 设置 Token")
}
