/*
 * Passes the enabled flag to the callback with no message.
 */
package com.torsazo.ticdevice.network

private suspend fun reportEnabled(callback: (Boolean?, String?) -> Unit, enabled: Boolean) {
    callback(enabled, null)
}
