/*
 * Fetches temporary object-storage credentials over HTTP on the IO dispatcher and hands the result
 * to a callback on the main thread. A missing token, a non-200 HTTP status, a non-200 business
 * code, a parsed config and any thrown exception each go to their own report helper.
 */
package com.torsazo.ticdevice.network

import com.google.gson.JsonParser
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getOssConfigCoroutine(
    authToken: String?,
    callback: (OssConfig?, String?) -> Unit
) = withContext(Dispatchers.IO) {
    try {
        // Without a token no request is made; the callback is told on the main thread
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) { reportOssMissingToken(callback) }
            return@withContext
        }
        val url = URL("${TicDeviceApi.baseUrl}/v1/upload/ossConfig")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $authToken")
        conn.setRequestProperty("api-version", "v3")

        try {
            // Reading the status sends the request, so connection failures throw here and reach
            // the outer catch.
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                // A 401 gets a fixed authentication-failure text, and any other status, say 500,
                // becomes "HTTP 500".
                val msg = if (code == HttpURLConnection.HTTP_UNAUTHORIZED) "认证失败(HTTP 401)" else "HTTP $code"
                TicLogger.e("TicDeviceApi getOssConfig $msg")
                withContext(Dispatchers.Main) { reportOssMessage(callback, msg) }
                return@withContext
            }
            val body = conn.inputStream.bufferedReader().readText()
            val json = JsonParser.parseString(body).asJsonObject
            // An absent code field becomes -1, so it is reported as a server error.
            val bizCode = json.get("code")?.asInt ?: -1
            if (bizCode != 200) {
                withContext(Dispatchers.Main) { reportOssServerError(callback, bizCode) }
                return@withContext
            }
            // Gson returns null for an absent data or credentials object, so the next access
            // throws and the outer catch reports it.
            val data = json.getAsJsonObject("data")
            val credentials = data.getAsJsonObject("credentials")
            // Absent fields fall back to 0 or an empty string rather than failing.
            val config = OssConfig(
                expiredTime = data.get("expiredTime")?.asInt ?: 0,
                expiration = data.get("expiration")?.asString ?: "",
                startTime = data.get("startTime")?.asInt ?: 0,
                bucket = data.get("bucket")?.asString ?: "",
                cosRegion = data.get("cosRegion")?.asString ?: "",
                tmpSecretId = credentials.get("tmpSecretId")?.asString ?: "",
                tmpSecretKey = credentials.get("tmpSecretKey")?.asString ?: "",
                sessionToken = credentials.get("sessionToken")?.asString ?: ""
            )
            withContext(Dispatchers.Main) { reportOssConfig(callback, config) }
        } finally {
            // Runs once the connection is opened, whatever the outcome, including early returns
            // and exceptions.
            conn.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi getOssConfig error: ${e.message}")
        withContext(Dispatchers.Main) { reportOssException(callback, e) }
    }
}
