/*
 * Reports a failed device bind through the callback, with the fixed error "No auth token" and no
 * data.
 */
package com.torsazo.ticdevice.network

internal fun bindDeviceNoAuthToken(callback: (success: Boolean?, data: Map<String, Any>?, error: String?) -> Unit) {
    callback(false, null, "No auth token")
}
