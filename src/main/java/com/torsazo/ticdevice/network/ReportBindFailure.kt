/*
 * Reports a failed bind through the callback, with the caller's error message and null data.
 */
package com.torsazo.ticdevice.network

internal fun reportBindFailure(callback: (success: Boolean?, data: Map<String, Any>?, error: String?) -> Unit, errorMsg: String) {
    callback(false, null, errorMsg)
}
