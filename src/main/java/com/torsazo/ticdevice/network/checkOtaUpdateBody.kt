/*
 * Checks for firmware updates for the case and pods and, optionally, the cellular module, running
 * both lookups concurrently and delivering one combined result on the main thread. The module
 * lookup starts only when has4G is true and moduleModel is non-blank; otherwise its slot stays
 * null. A null case/pods response sets a fixed error but still reports the module result.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.util.TicLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.checkOtaUpdateBody(
    has4G: Boolean,
    moduleModel: String?,
    authToken: String,
    caseFwVersion: String,
    podsFwVersion: String,
    callback: (OtaCheckResult, String?) -> Unit
) {
    try {
        val casePodsDeferred = async {
            TicOtaApi.checkCaseAndPods(authToken, caseFwVersion, podsFwVersion)
        }
        val moduleDeferred = if (has4G && !moduleModel.isNullOrBlank()) {
            async { fetchModuleInfo(moduleModel) }
        } else null

        var error: String? = null
        val casePodsResult = casePodsDeferred.await()
        val (caseInfo, podsInfo) = if (casePodsResult != null) {
            casePodsResult.first to casePodsResult.second
        } else {
            error = "耳机/充电仓 OTA 检查失败"
            null to null
        }
        // await rethrows a module lookup failure, so the catch discards both results.
        val moduleResp = moduleDeferred?.await()

        val result = OtaCheckResult(caseInfo, podsInfo, moduleResp)
        withContext(Dispatchers.Main) {
            callback(result, error)
        }
    } catch (e: Exception) {
        TicLogger.e("TicOtaApi checkOtaUpdate error: ${e.message}")
        withContext(Dispatchers.Main) {
            callback(OtaCheckResult(null, null, null), e.message ?: "Unknown error")
        }
    }
}
