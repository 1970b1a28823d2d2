/*
 * Reports a successful bind, handing the result map to the callback unchanged with a null error.
 */
package com.torsazo.ticdevice.network

internal fun reportBindSuccess(callback: (success: Boolean?, data: Map<String, Any>?, error: String?) -> Unit, result: Map<String, Any>) {
    callback(true, result, null)
}
