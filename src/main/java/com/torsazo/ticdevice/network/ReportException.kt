/*
 * Reports the exception message, or "Unknown error" when it is null, with a null result.
 */
package com.torsazo.ticdevice.network

private suspend fun reportException(callback: (Boolean?, String?) -> Unit, e: Exception) {
    callback(null, e.message ?: "Unknown error")
}
