/*
 * Reports failure with no id and a fixed missing-UploadId message.
 */
package com.torsazo.ticdevice.network

/**
 * 响应中缺少 UploadId
 */
internal fun multipartInitNoUploadId(callback: (String?, String?) -> Unit) {
    callback(null, "No UploadId in response")
}
