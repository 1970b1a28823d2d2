package com.torsazo.ticdevice.network

/**
 * Result helpers of getDeviceInfoCoroutine: a device list with a null message on success, a null
 * list with a message on every failure.
 */
internal fun reportMissingToken(callback: (List<Map<String, Any?>>?, String?) -> Unit) {
    callback(null, "No auth token")
}

internal fun reportFailure(callback: (List<Map<String, Any?>>?, String?) -> Unit, msg: String) {
    callback(null, msg)
}

internal fun reportErrorCode(callback: (List<Map<String, Any?>>?, String?) -> Unit, code: Int) {
    callback(null, "Server error: code=$code")
}

internal fun reportSuccess(callback: (List<Map<String, Any?>>?, String?) -> Unit, devices: List<Map<String, Any?>>) {
    callback(devices, null)
}

internal fun reportError(callback: (List<Map<String, Any?>>?, String?) -> Unit, e: Exception) {
    callback(null, e.message ?: "Unknown error")
}
