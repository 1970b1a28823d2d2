/*
 * Sends an empty result with the exception message, or "Unknown error" when the message is null.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaCheckResult

fun reportOtaError(
    callback: (OtaCheckResult, String?) -> Unit,
    error: Exception
) {
    callback(
        OtaCheckResult(),
        error.message ?: "Unknown error"
    )
}
