/*
 * Sends a PUT request that turns automatic transcription on or off for the token's user, and
 * reports the outcome through a callback. The network work runs on whatever dispatcher the caller
 * uses, and only the callback calls switch to Dispatchers.Main. A call succeeds only when the HTTP
 * status is 200 and the JSON body's "code" is also 200. Any other result goes to one of the
 * failure helpers.
 */
package com.torsazo.ticdevice.network

import com.google.gson.JsonParser
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateAutoTranscribeSettingCoroutine(
    authToken: String?,
    enabled: Boolean,
    callback: (Boolean, String?) -> Unit
) {
    try {
        // A null or blank token fails before any connection is opened.
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) { failNoAuthToken(callback) }
            return
        }
        val url = URL("${TicDeviceApi.baseUrl}/v1/user/setting")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $authToken")
        }
        // For example, enabled=true gives {"autoTranscribeStyle":{"auto":true}}.
        val body = "{\"autoTranscribeStyle\":{\"auto\":$enabled}}"
        TicLogger.d("TicDeviceApi updateAutoTranscribeSetting: enabled=$enabled")
        try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                // A 401 gets its own fixed message, and any other status becomes "HTTP <code>".
                val msg = when (code) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> "认证失败(HTTP 401)"
                    else -> "HTTP $code"
                }
                TicLogger.e("TicDeviceApi updateAutoTranscribeSetting $msg")
                withContext(Dispatchers.Main) { failWithMessage(callback, msg) }
                return
            }
            val response = connection.inputStream.bufferedReader().readText()
            val json = JsonParser.parseString(response).asJsonObject
            // A missing "code" field maps to -1, so it counts as a failure.
            val respCode = json.get("code")?.asInt ?: -1
            if (respCode != 200) {
                withContext(Dispatchers.Main) { failServerCode(callback, respCode) }
                return
            }
            TicLogger.d("TicDeviceApi updateAutoTranscribeSetting OK")
            withContext(Dispatchers.Main) { succeed(callback) }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi updateAutoTranscribeSetting error: ${e.message}")
        withContext(Dispatchers.Main) { failWithException(callback, e) }
    }
}
