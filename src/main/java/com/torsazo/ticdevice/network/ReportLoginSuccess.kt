/*
 * Passes the token to the callback as its first argument, with a null error.
 */
package com.torsazo.ticdevice.network

internal fun reportLoginSuccess(callback: (String?, String?) -> Unit, token: String) {
    callback(token, null)
}
