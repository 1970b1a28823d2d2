package com.torsazo.ticdevice.network

/**
 * Reports failure with a fixed message and false.
 */
internal fun reportNoAuthToken(callback: (Boolean, String?) -> Unit) {
    callback(false, "No auth token")
}
