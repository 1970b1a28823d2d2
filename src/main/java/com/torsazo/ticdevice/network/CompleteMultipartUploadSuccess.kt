/*
 * Reports a successful completion as true with no message.
 */
package com.torsazo.ticdevice.network

fun completeMultipartUploadSuccess(callback: (Boolean, String?) -> Unit) {
    callback(true, null)
}
