/*
 * Forwards the result and last error unchanged to the callback, on the caller's thread.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaCheckResult

fun reportOtaSuccess(
    callback: (OtaCheckResult, String?) -> Unit,
    result: OtaCheckResult,
    lastError: String?
) {
    callback(result, lastError)
}
