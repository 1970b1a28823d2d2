/*
 * Fetches device data with the token, checks its server code and turns it into device maps for the
 * callback. The second part of the fetched result is the server code, while the first, third,
 * fourth and fifth parts feed buildPodsDevices. A blank token, a null fetch result, a code other
 * than 200 or any exception gives a null list with a message.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.util.TicLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless device info fetcher.
 *
 * Returns a list of device info maps to the callback on the main thread.
 */
internal suspend fun getDeviceInfo(authToken: String?, callback: (List<Map<String, Any?>>?, String?) -> Unit) {
    try {
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) { callback(null, "No auth token") }
            return
        }

        val deviceData = fetchDeviceData(authToken)
        if (deviceData == null) {
            withContext(Dispatchers.Main) { callback(null, "Failed to get device info") }
            return
        }

        val code = deviceData.second
        // Only code 200 goes on; a code of 500, for example, is reported as "Server error:
        // code=500".
        if (code != 200) {
            withContext(Dispatchers.Main) { callback(null, "Server error: code=$code") }
            return
        }

        val podsDevices = buildPodsDevices(
            devicesArray = deviceData.first,
            serialNumber = deviceData.third,
            productId = deviceData.fourth,
            variantId = deviceData.fifth,
        )
        // The list sent on is whatever buildPodsDevices returns, which may be empty.
        TicLogger.d("getPodInfo: returning ${podsDevices.size} device(s)")
        withContext(Dispatchers.Main) { callback(podsDevices, null) }
    } catch (e: Exception) {
        TicLogger.e("getPodInfo error: ${e.message}")
        withContext(Dispatchers.Main) { callback(null, e.message ?: "Unknown error") }
    }
}
