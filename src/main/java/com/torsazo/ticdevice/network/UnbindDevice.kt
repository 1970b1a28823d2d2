/*
 * Unbinds a device with a blocking HttpURLConnection request on the caller's dispatcher, switching
 * to Dispatchers.Main only to invoke the callback. A blank token, a non-200 HTTP status or a
 * non-200 body code each reports a message and returns; only passing all three calls succeed.
 */
package com.torsazo.ticdevice.network

import com.google.gson.JsonParser
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 解绑设备（POST）：`POST /v1/device/unbind` 携带 Bearer token。
 *
 * @param authToken 认证 token，为空时直接回调失败
 * @param clearHistory 是否同时清除设备历史数据
 */
internal suspend fun unbindDeviceCoroutine(authToken: String?, clearHistory: Boolean, sn: String, callback: (Boolean, String?) -> Unit) {
    try {
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) {
                failNoAuthToken(callback)
            }
            return
        }
        val clearHis = if (clearHistory) "true" else "false"
        // Encoding keeps characters such as & or spaces in sn from breaking the query string.
        val encodedSn = URLEncoder.encode(sn, "UTF-8")
        // For example, sn "A B" with clearHistory true gives ?sn=A+B&clearHis=true.
        val url = URL("${TicDeviceApi.baseUrl}/v1/device/unbind?sn=${encodedSn}&clearHis=$clearHis")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Authorization", "Bearer $authToken")
        }
        try {
            val httpCode = conn.responseCode
            if (httpCode != 200) {
                val msg = if (httpCode == 401) "认证失败(HTTP 401)" else "HTTP $httpCode"
                TicLogger.e("TicDeviceApi unbindDevice failed: $msg")
                withContext(Dispatchers.Main) { failWithMessage(callback, msg) }
                return
            }
            val jo = JsonParser.parseString(conn.inputStream.bufferedReader().readText()).asJsonObject
            // A missing code field becomes -1, so such a body is reported as a server error.
            val code = jo.get("code")?.asInt ?: -1
            if (code != 200) {
                val m = jo.get("msg")?.asString ?: "Server error: code=$code"
                TicLogger.e("TicDeviceApi unbindDevice server error: $m")
                withContext(Dispatchers.Main) { failWithMessage(callback, m) }
                return
            }
            withContext(Dispatchers.Main) { succeed(callback) }
        } finally {
            // Runs on every path, including early returns and thrown exceptions.
            conn.disconnect()
        }
    } catch (e: Exception) {
        // Also catches parse failures, such as a body that is not a JSON object.
        TicLogger.e("TicDeviceApi unbindDevice error: ${e.message}")
        withContext(Dispatchers.Main) { failWithException(callback, e) }
    }
}
