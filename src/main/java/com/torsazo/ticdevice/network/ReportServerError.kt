/*
 * Reports the status code in the message, for example "Server error: code=500", with a null
 * result.
 */
package com.torsazo.ticdevice.network

private suspend fun reportServerError(callback: (Boolean?, String?) -> Unit, code: Int) {
    callback(null, "Server error: code=$code")
}
