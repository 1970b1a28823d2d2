/*
 * Reports a failed bind with the given message and null data, the same callback arguments that
 * reportBindFailure produces.
 */
package com.torsazo.ticdevice.network

internal fun reportBindFailureResult(callback: (success: Boolean?, data: Map<String, Any>?, error: String?) -> Unit, errorMsg: String) {
    callback(false, null, errorMsg)
}
