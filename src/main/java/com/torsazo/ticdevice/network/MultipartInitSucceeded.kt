/*
 * Reports success with the upload id first and a null error second.
 */
package com.torsazo.ticdevice.network

/**
 * 回调 UploadId
 */
internal fun multipartInitSucceeded(
    callback: (String?, String?) -> Unit,
    uploadId: String
) {
    callback(uploadId, null)
}
