/*
 * Reports an upload failure whose only detail is the status code, e.g. "HTTP 500".
 */
package com.torsazo.ticdevice.network

internal fun reportUploadHttpFailure(callback: (Boolean, String?) -> Unit, code: Int) {
    callback(false, "HTTP $code")
}
