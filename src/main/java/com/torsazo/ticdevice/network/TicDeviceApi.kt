package com.torsazo.ticdevice.network

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设备相关网络请求。
 */
object TicDeviceApi {

    val baseUrl: String = "https://api.example"

    /**
     * 设备绑定请求（bindDevice）
     *
     * 请求在后台执行，结果回调在主线程。
     */
    fun bindDevice(
        authToken: String?,
        params: Map<String, Any>,
        callback: (Boolean, Map<String, Any?>?, String?) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A blank token fails before any connection is opened, so no request is sent.
                if (authToken.isNullOrBlank()) {
                    withContext(Dispatchers.Main) { callback(false, null, "No auth token") }
                    return@launch
                }

                val url = URL("$baseUrl/v1/device/bind")
                val connection = url.openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "POST"
                    // Timeouts are in milliseconds: 15 s to connect, 30 s per read.
                    connectTimeout = 15000
                    readTimeout = 30000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer $authToken")
                }

                val bodyJson = Gson().toJson(params)
                try {
                    connection.outputStream.use { os ->
                        os.write(bodyJson.toByteArray(Charsets.UTF_8))
                    }

                    val code = connection.responseCode
                    // Only exactly 200 counts as success; other 2xx codes such as 201 are reported
                    // as failures.
                    if (code != 200) {
                        val errorMsg = when (code) {
                            401 -> "认证失败(HTTP 401)"
                            else -> "HTTP $code"
                        }
                        TicLogger.e("TicDeviceApi bindDevice failed: $errorMsg")
                        withContext(Dispatchers.Main) { callback(false, null, errorMsg) }
                        return@launch
                    }

                    val response = connection.inputStream.bufferedReader(Charsets.UTF_8).readText()

                    // A body that is not a JSON object throws here and is reported through the
                    // catch below.
                    val jsonObject = JsonParser.parseString(response).asJsonObject
                    // A missing "code" becomes -1, so the request only succeeds when both the HTTP
                    // status and this field are 200.
                    val responseCode = jsonObject.get("code")?.asInt ?: -1

                    if (responseCode != 200) {
                        val msg = jsonObject.get("msg")?.asString ?: "Server error: code=$responseCode"
                        TicLogger.e("TicDeviceApi bindDevice server error: $msg")
                        withContext(Dispatchers.Main) { callback(false, null, msg) }
                        return@launch
                    }

                    // 将 data 中的字段转换为基本类型，嵌套对象和数组保留为 JSON 字符串
                    val dataMap = mutableMapOf<String, Any?>()
                    // If "data" is absent, this still reports success, with an empty map.
                    jsonObject.getAsJsonObject("data")?.entrySet()?.forEach { (key, value) ->
                        val mapped: Any? = when {
                            value.isJsonNull -> null
                            value.isJsonPrimitive -> {
                                val primitive = value.asJsonPrimitive
                                when {
                                    // Numbers stay as Gson's Number, not Int or Long, so callers
                                    // convert them, e.g. with toInt().
                                    primitive.isNumber -> primitive.asNumber
                                    primitive.isBoolean -> primitive.asBoolean
                                    else -> primitive.asString
                                }
                            }
                            else -> value.toString()
                        }
                        dataMap[key] = mapped
                    }

                    withContext(Dispatchers.Main) { callback(true, dataMap, null) }
                } finally {
                    // This runs on every exit after the connection is opened, including the early
                    // returns.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                TicLogger.e("TicDeviceApi bindDevice error: ${e.message}")
                // Any exception, including a failed connection or bad JSON, reaches the callback
                // on Main.
                withContext(Dispatchers.Main) { callback(false, null, e.message ?: "Unknown error") }
            }
        }
    }

    private fun checkVipNoAuthToken(callback: (Boolean, String?) -> Unit) {
        callback(false, "No auth token")
    }

    private fun checkVipMessage(callback: (Boolean, String?) -> Unit, msg: String) {
        callback(false, msg)
    }

    private fun checkVipServerError(callback: (Boolean, String?) -> Unit, code: Int) {
        callback(false, "Server error: code=$code")
    }

    private fun checkVipResult(callback: (Boolean, String?) -> Unit, isVip: Boolean) {
        callback(isVip, null)
    }

    private fun checkVipException(callback: (Boolean, String?) -> Unit, e: Exception) {
        callback(false, e.message ?: "Unknown error")
    }

}
