/*
 * Passes the given message to the callback as its error, with a null token.
 */
package com.torsazo.ticdevice.network

internal fun reportLoginError(callback: (String?, String?) -> Unit, msg: String) {
    callback(null, msg)
}
