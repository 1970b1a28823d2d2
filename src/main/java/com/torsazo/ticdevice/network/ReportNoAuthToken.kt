/*
 * Reports a missing auth token, giving a null result to nullable callbacks and false to the
 * others.
 */
package com.torsazo.ticdevice.network

private suspend fun reportNoAuthToken(callback: (Boolean?, String?) -> Unit) {
    callback(null, "No auth token")
}

internal fun reportNoAuthToken(callback: (Boolean, String?) -> Unit) {
    callback(false, "No auth token")
}
