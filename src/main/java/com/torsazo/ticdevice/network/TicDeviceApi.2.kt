package com.torsazo.ticdevice.network

import com.google.gson.Gson
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object TicDeviceApi {

    /**
     * This is read on every call, so a changed base URL applies to the next upload.
     */
    val baseUrl: String
        get() = TicDevice.getInstance().getBaseUrl()

    /**
     * 上传音频事件
     *
     * @param authToken Authorization 头中使用的 Bearer 令牌
     */
    fun uploadAudio(
        authToken: String?,
        params: Map<String, Any>,
        callback: (success: Boolean, errorMessage: String?) -> Unit
    ) {
        // Each call starts its own scope, and every result reaches the callback on the main
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (authToken.isNullOrBlank()) {
                    withContext(Dispatchers.Main) { callback(false, "authToken is empty") }
                    return@launch
                }

                val url = URL("$baseUrl/v1/audio/upload")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15000
                    readTimeout = 30000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer $authToken")
                }

                val json = Gson().toJson(params)
                TicLogger.d("TicDeviceApi uploadAudio: params=$json")
                try {
                    connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }

                    // Reading the response code sends the request, so the body must be fully
                    // written before this.
                    val responseCode = connection.responseCode
                    // Only an exact 200 counts as success; any other 2xx code is reported as a
                    // failure.
                    if (responseCode == 200) {
                        TicLogger.d("TicDeviceApi uploadAudio OK")
                        withContext(Dispatchers.Main) { callback(true, null) }
                    } else {
                        TicLogger.e("TicDeviceApi uploadAudio failed: HTTP $responseCode")
                        withContext(Dispatchers.Main) { callback(false, "upload failed: HTTP $responseCode") }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                TicLogger.e("TicDeviceApi uploadAudio error: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback(false, e.message ?: "Unknown error")
                }
            }
        }
    }

    /**
     * OSS: 上传单个分片
     *
     * @param fileUrl   OSS 文件路径
     * @param partNumber 分片号
     * @param uploadId  分片上传 ID
     * @param ossConfig OSS 配置
     * @param chunkData 分片二进制数据
     * @param callback  (etag, error?) — etag 为分片校验标识
     */
    fun uploadChunk(
        fileUrl: String,
        partNumber: Int,
        uploadId: String,
        ossConfig: OssConfig,
        chunkData: ByteArray,
        callback: (String?, String?) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // This path and query is built again for the request URL below, so keep the two
                // strings identical whenever either changes.
                val cosParam = "/$fileUrl?partNumber=$partNumber&uploadId=$uploadId"
                val headers = generateCosHeaders(ossConfig, "PUT", cosParam)

                val url = URL("${ossConfig.uploadBaseURL}/$fileUrl?partNumber=$partNumber&uploadId=$uploadId")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "PUT"
                    // 300000 ms is 5 minutes.
                    connectTimeout = 300000   // 5分钟
                    readTimeout = 300000
                    doOutput = true
                    headers.forEach { (key, value) -> setRequestProperty(key, value) }
                    // This is set after the generated headers, so it replaces any Content-Type
                    // among them.
                    setRequestProperty("Content-Type", "application/octet-stream")
                    // Content-Length is fixed to the chunk size, so exactly chunkData.size bytes
                    // must be written or the request fails.
                    setFixedLengthStreamingMode(chunkData.size)
                }

                TicLogger.d("TicDeviceApi uploadChunk: part=$partNumber, size=${chunkData.size}")
                try {
                    connection.outputStream.use { it.write(chunkData) }

                    val responseCode = connection.responseCode
                    if (responseCode == 200) {
                        // Quotes are stripped from the ETag. A missing header still reports
                        // success with an empty string, so a null etag means failure only.
                        val etag = connection.getHeaderField("ETag")?.replace("\"", "") ?: ""
                        TicLogger.d("TicDeviceApi uploadChunk OK: part=$partNumber, etag=$etag")
                        withContext(Dispatchers.Main) { callback(etag, null) }
                    } else {
                        withContext(Dispatchers.Main) { callback(null, "chunk upload failed: HTTP $responseCode") }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                TicLogger.e("TicDeviceApi uploadChunk error: ${e.message}")
                withContext(Dispatchers.Main) { callback(null, e.message ?: "Unknown error") }
            }
        }
    }
}
