/*
 * Sends an authenticated GET to the user setting endpoint under TicDeviceApi.baseUrl and reports
 * the auto-transcribe flag through the callback. Only a successful exchange passes a null message,
 * with the flag taken from the response's data object. A blank token, a non-OK HTTP status, a body
 * code other than 200 or any thrown exception each reach the callback as false with an error
 * message.
 */
package com.torsazo.ticdevice.network

import com.google.gson.JsonParser
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从服务器拉取自动转译设置。
 * 调用后会在主线程通过回调返回结果。
 */
internal suspend fun fetchAutoTranscribeSettingCoroutine(
        authToken: String?,
        callback: (Boolean, String?) -> Unit
) {
    try {
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) { callback(false, "No auth token") }
            return
        }
        val url = URL("${TicDeviceApi.baseUrl}/v1/user/setting")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        // Timeouts are in milliseconds, so 15 s to connect and 30 s to read; exceeding either
        // throws and is reported by the outer catch.
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.setRequestProperty("Authorization", "Bearer $authToken")
        try {
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val responseText = connection.inputStream.bufferedReader().readText()
                val root = JsonParser.parseString(responseText).asJsonObject
                // A missing code becomes -1 and so takes the server-error branch; a non-numeric
                // code throws into the outer catch.
                val code = root.get("code")?.asInt ?: -1
                if (code == 200) {
                    val data = root.getAsJsonObject("data")
                    // A missing setting counts as enabled.
                    val enabled = TicDeviceApi.parseAutoTranscribeEnabled(data) ?: true
                    TicLogger.d("TicDeviceApi fetchAutoTranscribeSetting OK: auto=$enabled")
                    withContext(Dispatchers.Main) { callback(enabled, null) }
                } else {
                    withContext(Dispatchers.Main) { callback(false, "Server error: code=$code") }
                }
            } else {
                val msg = when (responseCode) {
                    // Only 401 gets its own message; a 500, for example, is reported as "HTTP
                    // 500".
                    401 -> "认证失败(HTTP 401)"
                    else -> "HTTP $responseCode"
                }
                TicLogger.e("TicDeviceApi fetchAutoTranscribeSetting $msg")
                withContext(Dispatchers.Main) { callback(false, msg) }
            }
        } finally {
            // Runs even when reading or parsing throws, so the connection is closed before the
            // outer catch reports the error.
            connection.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi fetchAutoTranscribeSetting error: ${e.message}")
        withContext(Dispatchers.Main) { callback(false, e.message ?: "Unknown error") }
    }
}
