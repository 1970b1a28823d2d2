/*
 * Checks only the case firmware by passing null as the pods version, then hands the case update to
 * the callback on the main thread.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.util.TicLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Check case OTA only.
 */
suspend fun checkCaseOnly(
    authToken: String,
    caseFwVersion: String,
    callback: (OtaCheckResult, String?) -> Unit
) {
    try {
        val result = TicOtaApi.checkCaseAndPods(authToken, caseFwVersion, null)
        // A null pair from the API becomes a fixed error message, and the result then carries a
        // null case update.
        val error = if (result == null) "充电仓 OTA 检查失败" else null
        val otaResult = OtaCheckResult(
            caseUpdate = result?.first
        )
        withContext(Dispatchers.Main) {
            callback(otaResult, error)
        }
    } catch (e: Exception) {
        TicLogger.e("TicOtaApi checkCaseOnly error: ${e.message}")
        withContext(Dispatchers.Main) {
            reportOtaError(callback, e)
        }
    }
}
