/*
 * Calls the callback with a null token and a fixed empty-token error.
 */
package com.torsazo.ticdevice.network

internal fun reportEmptyToken(callback: (String?, String?) -> Unit) {
    callback(null, "Empty token in response")
}
