/*
 * Sends the auth code as a JSON POST and turns the reply into a call to one of the report helpers,
 * switching to the main dispatcher for each call. The reply is checked in three layers: first the
 * HTTP status, then the body's code field, then a non-blank data.token. Any exception from
 * connecting, writing, reading or parsing is logged and routed to reportLoginException instead.
 */
package com.torsazo.ticdevice.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 用授权码换取 SDK 会话 token（POST /sdkv2/auth/login）。
 * 成功回调 (token, null)，失败回调 (null, 错误信息)，均在主线程。
 */
internal suspend fun loginCoroutine(authCode: String, callback: (String?, String?) -> Unit) {
    try {
        val url = URL("${TicDeviceApi.baseUrl}/sdkv2/auth/login")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JsonObject().apply { addProperty("authCode", authCode) }.toString()
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val responseCode = connection.responseCode
            // A non-200 status stops before the body is read. A 401 gets its own message, and
            // other statuses report only the code.
            if (responseCode != 200) {
                val errMsg = if (responseCode == 401) "认证失败(HTTP 401)" else "HTTP $responseCode"
                TicLogger.e("TicDeviceApi login failed: $errMsg")
                withContext(Dispatchers.Main) { reportLoginFailure(callback, errMsg) }
                return
            }

            val jsonObject = JsonParser.parseString(
                connection.inputStream.bufferedReader().readText()
            ).asJsonObject
            // A missing code field becomes -1 and is treated as a server error, using msg or a
            // fallback text built from the code.
            val code = jsonObject.get("code")?.asInt ?: -1
            if (code != 200) {
                val msg = jsonObject.get("msg")?.asString ?: "Server error: code=$code"
                TicLogger.e("TicDeviceApi login server error: $msg")
                withContext(Dispatchers.Main) { reportLoginError(callback, msg) }
                return
            }

            val token = jsonObject.getAsJsonObject("data")?.get("token")?.asString
            // Null, empty and whitespace-only tokens are rejected even when code is 200.
            if (token.isNullOrBlank()) {
                withContext(Dispatchers.Main) { reportEmptyToken(callback) }
                return
            }
            TicLogger.d("TicDeviceApi login OK")
            withContext(Dispatchers.Main) { reportLoginSuccess(callback, token) }
        } finally {
            // The early returns above still pass through here, so the connection is closed on
            // every path out of the inner try.
            connection.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi login error: ${e.message}")
        withContext(Dispatchers.Main) { reportLoginException(callback, e) }
    }
}
