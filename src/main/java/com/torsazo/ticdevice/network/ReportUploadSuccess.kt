/*
 * Reports a successful upload as true with no error message.
 */
package com.torsazo.ticdevice.network

internal fun reportUploadSuccess(callback: (Boolean, String?) -> Unit) {
    callback(true, null)
}
