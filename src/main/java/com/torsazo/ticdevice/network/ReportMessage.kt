/*
 * Passes the given message to the callback with a null result.
 */
package com.torsazo.ticdevice.network

private suspend fun reportMessage(callback: (Boolean?, String?) -> Unit, msg: String) {
    callback(null, msg)
}
