/*
 * Checks pods firmware alone by passing an empty case version to the shared case-and-pods check,
 * then reports only the pods half on the main thread. A null response gives a fixed error; an
 * exception gives an empty result and its message.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.util.TicLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.checkPodsOnlyBody(
    authToken: String,
    podsFwVersion: String,
    callback: (OtaCheckResult, String?) -> Unit
) {
    try {
        val result = TicOtaApi.checkCaseAndPods(authToken, "", podsFwVersion)
        val error = if (result == null) "耳机 OTA 检查失败" else null
        withContext(Dispatchers.Main) {
            callback(OtaCheckResult(null, result?.second, null), error)
        }
    } catch (e: Exception) {
        TicLogger.e("TicOtaApi checkPodsOnly error: ${e.message}")
        withContext(Dispatchers.Main) {
            callback(OtaCheckResult(), e.message ?: "Unknown error")
        }
    }
}
