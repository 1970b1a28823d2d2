/*
 * Reports a failed completion with its status, e.g. 404 gives "complete failed: HTTP 404".
 */
package com.torsazo.ticdevice.network

fun completeMultipartUploadHttpFailure(callback: (Boolean, String?) -> Unit, httpCode: Int) {
    callback(false, "complete failed: HTTP $httpCode")
}
