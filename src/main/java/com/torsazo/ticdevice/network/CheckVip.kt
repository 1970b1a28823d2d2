/*
 * Sends an authenticated GET to the VIP endpoint and reports the outcome through one of several
 * TicDeviceApi handlers, each called inside withContext(Dispatchers.Main). There are five separate
 * exits: a blank token, a non-200 HTTP status, a non-200 body code, success, and any thrown
 * exception. The request runs on whatever dispatcher the caller uses, and only the callbacks
 * switch to Main. Only the success path writes cachedVipResult and cachedVipTimestamp, and it does
 * so before switching.
 */
package com.torsazo.ticdevice.network

import com.google.gson.JsonParser
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 验证并获取用户 VIP 状态。
 * 结果缓存到 TicDeviceApi，并在主线程通过 callback 回调。
 */
suspend fun checkVipCoroutine(authToken: String?, callback: (Boolean, String?) -> Unit) {
    try {
        // Null, empty or whitespace-only tokens return before any connection is opened.
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) {
                TicDeviceApi.checkVipNoAuthToken(callback)
            }
            return
        }

        val url = URL("${TicDeviceApi.baseUrl}/sdkv2/auth/vip")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.setRequestProperty("Authorization", "Bearer $authToken")

            // Reading responseCode sends the request, so connection failures throw here and reach
            // the outer catch.
            val responseCode = connection.responseCode
            if (responseCode != 200) {
                // Example: 401 gives the authentication-failure text, while 500 gives "HTTP 500".
                val errMsg = if (responseCode == 401) "认证失败(HTTP 401)" else "HTTP $responseCode"
                TicLogger.e("TicDeviceApi checkVip failed: $errMsg")
                withContext(Dispatchers.Main) {
                    TicDeviceApi.checkVipMessage(callback, errMsg)
                }
                return
            }

            val jsonObject = JsonParser.parseString(
                connection.inputStream.bufferedReader().readText()
            ).asJsonObject
            // A missing code field becomes -1, so it is handled as a server error.
            val code = jsonObject.get("code")?.asInt ?: -1
            if (code != 200) {
                withContext(Dispatchers.Main) {
                    TicDeviceApi.checkVipServerError(callback, code)
                }
                return
            }

            val dataObj = jsonObject.getAsJsonObject("data")
            // A missing data object or vip field is read as non-VIP.
            val vip: Boolean = dataObj?.get("vip")?.asBoolean ?: false
            TicDeviceApi.cachedVipResult = vip
            TicDeviceApi.cachedVipTimestamp = System.currentTimeMillis()
            TicLogger.d("TicDeviceApi checkVip OK: vip=$vip")
            withContext(Dispatchers.Main) {
                TicDeviceApi.checkVipResult(callback, vip)
            }
        } finally {
            // Runs on every exit from the inner try, including the early returns.
            connection.disconnect()
        }
    } catch (e: Exception) {
        // Parse errors, such as a body that is not a JSON object, also end up here.
        TicLogger.e("TicDeviceApi checkVip error: ${e.message}")
        withContext(Dispatchers.Main) {
            TicDeviceApi.checkVipException(callback, e)
        }
    }
}
