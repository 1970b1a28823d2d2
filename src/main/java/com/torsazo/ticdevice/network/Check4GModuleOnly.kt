/*
 * Looks up the 4G module update for a model and passes it to the callback on the main thread, with
 * a null error on success.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.util.TicLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Check 4G module OTA only.
 */
suspend fun check4GModuleOnly(
    moduleModel: String,
    callback: (OtaCheckResult, String?) -> Unit
) {
    try {
        val moduleInfo = TicOtaApi.check4GModule(moduleModel)
        val result = OtaCheckResult(module4GUpdate = moduleInfo)
        withContext(Dispatchers.Main) {
            callback(result, null)
        }
    } catch (e: Exception) {
        // Any exception is logged, then reported as an empty result with its message, still on the
        // main thread.
        TicLogger.e("TicOtaApi check4GModuleOnly error: ${e.message}")
        withContext(Dispatchers.Main) {
            reportOtaError(callback, e)
        }
    }
}
