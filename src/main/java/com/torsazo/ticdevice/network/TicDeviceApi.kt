/*
 * Wraps the device service's HTTP calls and the cloud-storage multipart upload behind
 * callback-style functions. Most public methods launch a coroutine on the shared IO scope and hand
 * off to a matching coroutine helper. uploadAudio, bindDevice and the ByteArray uploadChunk
 * overload instead run their own HttpURLConnection request in a fresh IO scope and post results on
 * the Main dispatcher. An upload goes initiate, then one uploadChunk per part collecting ETags,
 * then complete with the (partNumber, etag) list; each storage request is signed by
 * generateCosHeaders. A VIP answer is kept in two volatile fields and reused for five minutes.
 */
package com.torsazo.ticdevice.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.torsazo.ticdevice.TicDevice
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.LinkedHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设备相关网络请求。
 */
object TicDeviceApi {

    private const val TAG = "TicDeviceApi"
    /**
     * Millisecond timeouts for uploadAudio and bindDevice: 15 s to connect, 30 s to read. The
     * chunk upload sets its own 300 s values instead.
     */
    private const val CONNECT_TIMEOUT = 15000
    private const val READ_TIMEOUT = 30000
    /**
     * Compared with now minus cachedVipTimestamp, so an answer stored at time t is reused up to t
     * + 299,999 ms and refetched from t + 300,000 ms on.
     */
    private const val VIP_CACHE_DURATION_MS = 300_000L // 5 minutes

    /**
     * A getter with no backing field, so each request reads the server environment at the moment
     * its URL is built.
     */
    internal val baseUrl: String
        get() = TicDevice.serverEnvironment.baseUrl

    /**
     * SupervisorJob keeps one failed request from cancelling the other children or the scope
     * itself; Dispatchers.IO suits the blocking connection calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile makes a value written on an IO thread visible to checkVip on the caller's thread;
     * checkVip treats null as nothing cached.
     */
    @Volatile
    internal var cachedVipResult: Boolean? = null
    /**
     * Epoch milliseconds of the cached answer; it is only consulted when cachedVipResult is
     * non-null.
     */
    @Volatile
    internal var cachedVipTimestamp: Long = 0

    /**
     * Log in with an auth code.
     */
    fun login(authCode: String, callback: (sessionToken: String?, clientToken: String?) -> Unit) {
        // Returns at once; the thread and timing of callback are decided by loginCoroutine.
        scope.launch {
            loginCoroutine(authCode, callback)
        }
    }

    /**
     * Get OSS/COS configuration.
     */
    fun getOssConfig(authToken: String?, callback: (OssConfig?, String?) -> Unit) {
        scope.launch {
            getOssConfigCoroutine(authToken, callback)
        }
    }

    /**
     * Initiate multipart upload and return uploadId.
     */
    fun initiateMultipartUpload(ossConfig: OssConfig, fileUrl: String, callback: (uploadId: String?, error: String?) -> Unit) {
        scope.launch {
            // The helper takes fileUrl before ossConfig, the reverse of this method's parameter
            // order.
            initiateMultipartUploadCoroutine(fileUrl, ossConfig, callback)
        }
    }

    /**
     * Upload a single chunk of a multipart upload.
     */
    fun uploadChunk(ossConfig: OssConfig, fileUrl: String,
                   uploadId: String, partNumber: Int,
                   chunkData: ByteArray, callback: (etag: String?, error: String?) -> Unit) {
        scope.launch {
            // Overload resolution by parameter types sends this call to the ByteArray overload
            // below, which launches its own coroutine, so this launch only hops threads.
            uploadChunk(fileUrl, partNumber, uploadId, ossConfig, chunkData, callback)
        }
    }

    /**
     * Complete multipart upload.
     */
    fun completeMultipartUpload(ossConfig: OssConfig, fileUrl: String,
                               uploadId: String, parts: List<Pair<Int, String>>,
                               callback: (success: Boolean, error: String?) -> Unit) {
        scope.launch {
            // parts pairs each part number with the ETag that uploadChunk returned for it.
            completeMultipartUploadCoroutine(fileUrl, uploadId, ossConfig, parts, callback)
        }
    }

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
        // A new scope per call, so this job is not a child of the shared scope and is not governed
        // by its SupervisorJob.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Rejects a null or blank token before any connection is opened; like every
                // outcome here, the callback runs on Main.
                if (authToken.isNullOrBlank()) {
                    withContext(Dispatchers.Main) { callback(false, "authToken is empty") }
                    return@launch
                }

                val url = URL("$baseUrl/v1/audio/upload")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = CONNECT_TIMEOUT
                    readTimeout = READ_TIMEOUT
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer $authToken")
                }

                // Gson serializes each map value by its runtime type, so nested maps and lists
                // become nested JSON.
                val json = Gson().toJson(params)
                TicLogger.d("TicDeviceApi uploadAudio: params=$json")
                try {
                    // Writing the body opens the connection; use closes the stream so the request
                    // is complete before the status is read.
                    connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }

                    // Only exactly 200 counts as success, so a 201 or 204 is reported as a
                    // failure.
                    val responseCode = connection.responseCode
                    if (responseCode == 200) {
                        TicLogger.d("TicDeviceApi uploadAudio OK")
                        withContext(Dispatchers.Main) { callback(true, null) }
                    } else {
                        TicLogger.e("TicDeviceApi uploadAudio failed: HTTP $responseCode")
                        withContext(Dispatchers.Main) { callback(false, "upload failed: HTTP $responseCode") }
                    }
                } finally {
                    // In finally so the connection is released on success, HTTP failure and any
                    // exception thrown after it was opened.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Catches malformed URLs, I/O errors and timeouts alike; a null exception message
                // becomes "Unknown error".
                TicLogger.e("TicDeviceApi uploadAudio error: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback(false, e.message ?: "Unknown error")
                }
            }
        }
    }

    /**
     * Get device info list from server.
     */
    fun getDeviceInfo(authToken: String?,
                     callback: (devices: List<Map<String, Any?>>?, error: String?) -> Unit) {
        scope.launch {
            getDeviceInfoCoroutine(authToken, callback)
        }
    }

    /**
     * Read "autoTranscribeStyle.auto" from a response payload; null when absent.
     */
    internal fun parseAutoTranscribeEnabled(data: JsonObject?): Boolean? {
        // Gson's getAsJsonObject gives null when the key is absent and throws ClassCastException
        // when the value is not an object.
        val style = data?.getAsJsonObject("autoTranscribeStyle") ?: return null
        val element: JsonElement? = style.get("auto")
        // Example: {"autoTranscribeStyle":{"auto":true}} gives true, and
        // {"autoTranscribeStyle":{}} gives null.
        return element?.asBoolean
    }

    /**
     * Fetch auto-transcribe setting from server.
     */
    fun fetchAutoTranscribeSetting(authToken: String?,
                                   callback: (enabled: Boolean?, error: String?) -> Unit) {
        scope.launch {
            fetchAutoTranscribeSettingCoroutine(authToken, callback)
        }
    }

    /**
     * Update auto-transcribe setting on server.
     */
    fun updateAutoTranscribeSetting(authToken: String?, enabled: Boolean,
                                    callback: (success: Boolean, error: String?) -> Unit) {
        scope.launch {
            updateAutoTranscribeSettingCoroutine(authToken, enabled, callback)
        }
    }

    /**
     * Check if user is VIP. Results are cached for 5 minutes.
     */
    fun checkVip(authToken: String?, callback: (isVip: Boolean?, error: String?) -> Unit) {
        // Cache check: on a hit the callback runs synchronously on the caller's thread before this
        // method returns; a miss goes to the background request.
        val now = System.currentTimeMillis()
        val cached = cachedVipResult
        if (cached != null && now - cachedVipTimestamp < VIP_CACHE_DURATION_MS) {
            callback.invoke(cached, null)
            return
        }
        scope.launch {
            checkVipCoroutine(authToken, callback)
        }
    }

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
        // Same fresh-scope pattern as uploadAudio; all three callback outcomes are posted on Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (authToken.isNullOrBlank()) {
                    withContext(Dispatchers.Main) { callback(false, null, "No auth token") }
                    return@launch
                }

                val url = URL("$baseUrl/v1/device/bind")
                val connection = url.openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "POST"
                    connectTimeout = CONNECT_TIMEOUT
                    readTimeout = READ_TIMEOUT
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
                    // The HTTP status is checked first; only 401 gets a dedicated authentication
                    // message, and any other non-200 code is reported as "HTTP <code>".
                    if (code != 200) {
                        val errorMsg = when (code) {
                            401 -> "认证失败(HTTP 401)"
                            else -> "HTTP $code"
                        }
                        TicLogger.e("TicDeviceApi bindDevice failed: $errorMsg")
                        withContext(Dispatchers.Main) { callback(false, null, errorMsg) }
                        return@launch
                    }

                    // The body is read only after a 200; the whole response is read into memory as
                    // UTF-8 text.
                    val response = connection.inputStream.bufferedReader(Charsets.UTF_8).readText()

                    // Malformed JSON or a non-object top level throws here and ends in the outer
                    // catch as a failure.
                    val jsonObject = JsonParser.parseString(response).asJsonObject
                    // The envelope code is separate from the HTTP status; a missing code becomes
                    // -1 and fails the check below.
                    val bodyCode = jsonObject.get("code")?.asInt ?: -1

                    if (bodyCode != 200) {
                        // The server's msg is preferred, e.g. a body of {"code":500} with no msg
                        // yields "Server error: code=500".
                        val msg = jsonObject.get("msg")?.asString ?: "Server error: code=$bodyCode"
                        TicLogger.e("TicDeviceApi bindDevice server error: $msg")
                        withContext(Dispatchers.Main) { callback(false, null, msg) }
                        return@launch
                    }

                    // 将 data 中的字段转换为基本类型，嵌套对象和数组保留为 JSON 字符串
                    val dataMap = mutableMapOf<String, Any?>()
                    // A missing data object gives an empty map that is still reported as success.
                    // Example: {"n":3,"ok":true,"s":"x","o":{"a":1},"z":null} maps to a Number,
                    // true, "x", the string {"a":1} and null.
                    jsonObject.getAsJsonObject("data")?.entrySet()?.forEach { (key, value) ->
                        val mapped: Any? = when {
                            value.isJsonNull -> null
                            value.isJsonPrimitive -> {
                                val primitive = value.asJsonPrimitive
                                when {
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
                    connection.disconnect()
                }
            } catch (e: Exception) {
                TicLogger.e("TicDeviceApi bindDevice error: ${e.message}")
                withContext(Dispatchers.Main) { callback(false, null, e.message ?: "Unknown error") }
            }
        }
    }

    /**
     * Unbind device.
     */
    fun unbindDevice(authToken: String?, sn: String, clearHistory: Boolean,
                    callback: (success: Boolean?, error: String?) -> Unit) {
        scope.launch {
            // The helper takes clearHistory before sn, the reverse of this method's parameter
            // order.
            unbindDeviceCoroutine(authToken, clearHistory, sn, callback)
        }
    }

    /**
     * Generate Tencent COS Temporary Key (TMP) request headers for multipart upload.
     * @param ossConfig OSS/COS configuration containing TmpSecretId, TmpSecretKey, SessionToken, expired time
     * @param method HTTP method (POST, PUT, GET, etc.)
     * @param uri URI path and query string (e.g., "/object-key?uploads=")
     * @return Map of request headers ready for HTTP request
     */
    internal fun generateCosHeaders(ossConfig: OssConfig, method: String, uri: String): Map<String, String> {
        // The same "start;end" window is sent as both q-sign-time and q-key-time and also seeds
        // the signing key.
        val keyTime = "${ossConfig.startTime};${ossConfig.expiredTime}"

        // Extract host and path
        val host = "${ossConfig.bucket}.cos.${ossConfig.cosRegion}.myqcloud.com"
        // Splits only at the first "?", so the path keeps its leading slash and a later "?" stays
        // inside the query.
        val uriParts = uri.split("?", limit = 2)
        val pathPart = uriParts[0]

        // Sorted query parameters for signature
        var paramString = ""
        val paramList: String
        // With no query string, both the signed parameter string and q-url-param-list are empty.
        if (uriParts.size > 1) {
            val params = LinkedHashMap<String, String>()
            for (pair in uriParts[1].split("&")) {
                val kv = pair.split("=", limit = 2)
                // Keys are lowercased and values kept verbatim with no URL decoding; a bare key
                // such as "uploads" maps to an empty value, and a repeated key keeps its last
                // value.
                params[kv[0].lowercase()] = if (kv.size > 1) kv[1] else ""
            }
            // Keys are lowercased, then sorted by UTF-16 code unit. For example,
            // "uploadId=x&partNumber=1" gives "partnumber=1&uploadid=x" and the list
            // "partnumber;uploadid".
            val sortedKeys = params.keys.sorted()
            paramString = sortedKeys.joinToString("&") { "$it=${params[it]}" }
            paramList = sortedKeys.joinToString(";") { it }
        } else {
            paramList = ""
        }

        // host is the only header signed, which matches q-header-list=host below.
        val hostHeader = "host=$host"

        // Build signature components
        val httpString = "${method.lowercase()}\n$pathPart\n$paramString\n$hostHeader\n"
        // The string to sign holds the key time and the hex SHA-1 of the canonical request, each
        // line ending in a newline.
        val signatureBase = "sha1\n$keyTime\n${sha1Hash(httpString)}\n"

        // Calculate signature
        val signedKey = hmacSha1(ossConfig.tmpSecretKey, keyTime)
        // Two-step HMAC: the hex string of HMAC(secret key, keyTime) is itself used as the key
        // bytes for signing signatureBase.
        val signature = hmacSha1(signedKey, signatureBase)

        // Build Authorization header
        val authorization = "q-sign-algorithm=sha1&q-ak=${ossConfig.tmpSecretId}" +
                "&q-sign-time=$keyTime&q-key-time=$keyTime" +
                "&q-header-list=host&q-url-param-list=$paramList&q-signature=$signature"

        // The caller copies these onto the request; the session token travels alongside the
        // temporary key it belongs to.
        return mapOf(
            "Host" to host,
            "Authorization" to authorization,
            "x-cos-security-token" to ossConfig.sessionToken
        )
    }

    /**
     * HMAC-SHA1 helper function (hex-encoded output).
     */
    private fun hmacSha1(key: String, message: String): String {
        // A fresh Mac per call, so concurrent signing on IO threads shares no mutable state.
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
        val hash = mac.doFinal(message.toByteArray())
        // Lowercase hex with two digits per byte: masking with 0xff turns byte -1 into 255, giving
        // "ff", and byte 10 becomes "a", padded to "0a".
        return hash.joinToString("") { it.toInt().and(0xff).toString(16).padStart(2, '0') }
    }

    /**
     * SHA-1 hash function (hex-encoded output).
     */
    private fun sha1Hash(input: String): String {
        // A new MessageDigest per call for the same thread-safety reason as in hmacSha1.
        val digest = MessageDigest.getInstance("SHA-1")
        val hash = digest.digest(input.toByteArray())
        return hash.joinToString("") { it.toInt().and(0xff).toString(16).padStart(2, '0') }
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
                // The signed path and query must match the URL built on the next line, or the
                // signature will not verify; once lowercased, the signed keys are partnumber and
                // uploadid.
                val cosParam = "/$fileUrl?partNumber=$partNumber&uploadId=$uploadId"
                val headers = generateCosHeaders(ossConfig, "PUT", cosParam)

                val url = URL("${ossConfig.getUploadBaseURL()}/$fileUrl?partNumber=$partNumber&uploadId=$uploadId")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "PUT"
                    // Five minutes each for connecting and reading, far above CONNECT_TIMEOUT and
                    // READ_TIMEOUT, since one part can be large.
                    connectTimeout = 300000   // 5分钟
                    readTimeout = 300000
                    doOutput = true
                    // The signed headers are applied first; Content-Type is not in the signed
                    // header list, so it does not affect the signature.
                    headers.forEach { (key, value) -> setRequestProperty(key, value) }
                    setRequestProperty("Content-Type", "application/octet-stream")
                    // Fixed-length streaming sends a Content-Length and streams the part without
                    // buffering it again; writing any other byte count throws.
                    setFixedLengthStreamingMode(chunkData.size)
                }

                TicLogger.d("TicDeviceApi uploadChunk: part=$partNumber, size=${chunkData.size}")
                try {
                    connection.outputStream.use { it.write(chunkData) }

                    val responseCode = connection.responseCode
                    if (responseCode == 200) {
                        // Surrounding quotes are stripped from the ETag; a missing ETag becomes an
                        // empty string and is still passed to the callback as a success.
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

    /**
     * These checkVip helpers call the callback directly on the current thread with a non-null
     * Boolean, unlike checkVip's nullable isVip.
     */
    internal fun checkVipNoAuthToken(callback: (Boolean, String?) -> Unit) {
        callback(false, "No auth token")
    }

    internal fun checkVipMessage(callback: (Boolean, String?) -> Unit, msg: String) {
        callback(false, msg)
    }

    internal fun checkVipServerError(callback: (Boolean, String?) -> Unit, code: Int) {
        callback(false, "Server error: code=$code")
    }

    internal fun checkVipResult(callback: (Boolean, String?) -> Unit, isVip: Boolean) {
        callback(isVip, null)
    }

    /**
     * A null exception message is reported as "Unknown error", the same fallback the request
     * methods use.
     */
    internal fun checkVipException(callback: (Boolean, String?) -> Unit, e: Exception) {
        callback(false, e.message ?: "Unknown error")
    }

}
