/*
 * Fetches the device list with an authenticated GET, keeps only pod devices and passes them to a
 * callback on the main thread. Control runs from a token check, through the HTTP status and then
 * the body's own code field, to turning each JSON object into a flat map. Each failed stage
 * reports through its own helper and returns early. Any exception thrown along the way, including
 * a JSON shape the casts reject, falls into the outer catch and is reported as an error.
 */
package com.torsazo.ticdevice.network

import com.google.gson.JsonParser
import com.torsazo.ticdevice.util.TicLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * 获取设备列表。
 */
internal suspend fun getDeviceInfoCoroutine(
    authToken: String?,
    callback: (List<Map<String, Any?>>?, String?) -> Unit
) {
    try {
        // A null, empty or whitespace-only token never opens a connection.
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) { reportMissingToken(callback) }
            return
        }
        val connection = (URL("${TicDeviceApi.baseUrl}/v1/device/index").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Waits up to 15 s to connect and 30 s to read, and sends the token as a Bearer
            // Authorization header.
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Authorization", "Bearer $authToken")
        }
        try {
            // Reading responseCode sends the request and blocks until the status line arrives.
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                val errMsg = if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) "认证失败(HTTP 401)" else "HTTP $responseCode"
                TicLogger.e("TicDeviceApi getDeviceInfo $errMsg")
                withContext(Dispatchers.Main) { reportFailure(callback, errMsg) }
                return
            }
            val responseBody = connection.inputStream.bufferedReader().readText()
            val root = JsonParser.parseString(responseBody).asJsonObject
            // A missing code field becomes -1, so it fails like any other non-200 code.
            val code = root["code"]?.asInt ?: -1
            if (code != 200) {
                withContext(Dispatchers.Main) { reportErrorCode(callback, code) }
                return
            }
            var dataList = mutableListOf<Map<String, Any?>>()
            val dataArray = root.getAsJsonArray("data")
            for (element in dataArray) {
                val obj = element.asJsonObject
                val map = mutableMapOf<String, Any?>()
                for ((k, v) in obj.entrySet()) {
                    // Nested objects and arrays are not converted; they are kept as their JSON
                    // text.
                    map[k] = when {
                        v.isJsonNull -> null
                        v.isJsonPrimitive -> {
                            when {
                                // Numbers stay as the Number that Gson gives and are not narrowed
                                // to Int or Long.
                                v.asJsonPrimitive.isNumber -> v.asJsonPrimitive.asNumber
                                v.asJsonPrimitive.isBoolean -> v.asJsonPrimitive.asBoolean
                                else -> v.asJsonPrimitive.asString
                            }
                        }
                        else -> v.toString()
                    }
                }
                dataList.add(map)
            }
            // Keep pods: deviceType "pods" or an SN containing "XHM"
            val podsList = dataList.filter { device ->
                val devType = device["deviceType"]?.toString() ?: ""
                val sn = device["sn"]?.toString() ?: ""
                // For example, deviceType "watch" with sn "A1XHM9" is kept, while a missing sn
                // becomes "" and never matches.
                devType == "pods" || sn.contains("XHM")
            }
            TicLogger.d("TicDeviceApi getDeviceInfo OK: ${dataList.size} devices, pods: ${podsList.size}")
            withContext(Dispatchers.Main) { reportSuccess(callback, podsList) }
        } finally {
            // Runs on every exit from the inner try, including the early returns and any
            // exceptions.
            connection.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi getDeviceInfo error: ${e.message}")
        withContext(Dispatchers.Main) { reportError(callback, e) }
    }
}
