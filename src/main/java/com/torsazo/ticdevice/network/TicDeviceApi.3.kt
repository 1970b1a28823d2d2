package com.torsazo.ticdevice.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.torsazo.ticdevice.TicDevice
import com.torsazo.ticdevice.model.OssConfig
import java.security.MessageDigest
import java.util.LinkedHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * API service for TicDevice network operations.
 */
object TicDeviceApi {

    private const val TAG = "TicDeviceApi"
    private const val CONNECT_TIMEOUT = 15000
    private const val READ_TIMEOUT = 30000
    private const val VIP_CACHE_DURATION_MS = 300_000L // 5 minutes

    /**
     * Read on every access, so a change of server environment applies to the next request.
     */
    private val baseUrl: String
        get() = TicDevice.getServerEnvironment().baseUrl

    /**
     * SupervisorJob keeps one failing request from cancelling the scope or the other requests.
     * Launched callbacks run on IO threads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var cachedVipResult: Boolean? = null
    @Volatile
    private var cachedVipTimestamp: Long = 0

    /**
     * Log in with an auth code.
     */
    fun login(authCode: String, callback: (sessionToken: String?, clientToken: String?) -> Unit) {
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
            uploadChunkCoroutine(fileUrl, partNumber, uploadId, ossConfig, chunkData, callback)
        }
    }

    /**
     * Complete multipart upload.
     */
    fun completeMultipartUpload(ossConfig: OssConfig, fileUrl: String,
                               uploadId: String, parts: List<Pair<Int, String>>,
                               callback: (success: Boolean?, error: String?) -> Unit) {
        scope.launch {
            completeMultipartUploadCoroutine(fileUrl, uploadId, ossConfig, parts, callback)
        }
    }

    /**
     * Send audio upload parameters to the server.
     */
    fun uploadAudio(authToken: String?, params: Map<String, Any>,
                   callback: (success: Boolean?, error: String?) -> Unit) {
        scope.launch {
            uploadAudioCoroutine(authToken, params, callback)
        }
    }

    /**
     * Get device info list from server.
     */
    fun getDeviceInfo(authToken: String?,
                     callback: (devices: List<Map<String, Any>>?, error: String?) -> Unit) {
        scope.launch {
            getDeviceInfoCoroutine(authToken, callback)
        }
    }

    /**
     * Read "autoTranscribeStyle.auto" from a response payload; null when absent.
     */
    private fun parseAutoTranscribeEnabled(data: JsonObject?): Boolean? {
        // Returns null when data or its autoTranscribeStyle object is missing, or when "auto" is
        // absent.
        val style = data?.getAsJsonObject("autoTranscribeStyle") ?: return null
        val element: JsonElement? = style.get("auto")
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
                                    callback: (success: Boolean?, error: String?) -> Unit) {
        scope.launch {
            updateAutoTranscribeSettingCoroutine(authToken, enabled, callback)
        }
    }

    /**
     * Check if user is VIP. Results are cached for 5 minutes.
     */
    fun checkVip(authToken: String?, callback: (isVip: Boolean?, error: String?) -> Unit) {
        val now = System.currentTimeMillis()
        val cached = cachedVipResult
        // The cache is fresh while under 300,000 ms old. A null result means nothing is cached.
        if (cached != null && now - cachedVipTimestamp < VIP_CACHE_DURATION_MS) {
            // A cache hit calls back synchronously on the caller's thread, unlike the launched
            // path.
            callback.invoke(cached, null)
            return
        }
        scope.launch {
            checkVipCoroutine(authToken, callback)
        }
    }

    /**
     * Bind device to the authenticated user.
     */
    fun bindDevice(authToken: String?, params: Map<String, Any>,
                   callback: (success: Boolean?, data: Map<String, Any>?, error: String?) -> Unit) {
        scope.launch {
            bindDeviceCoroutine(authToken, params, callback)
        }
    }

    /**
     * Unbind device.
     */
    fun unbindDevice(authToken: String?, sn: String, clearHistory: Boolean,
                    callback: (success: Boolean?, error: String?) -> Unit) {
        scope.launch {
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
        // The same window is sent as both q-sign-time and q-key-time, and it is the HMAC input for
        // the signing key.
        val keyTime = "${ossConfig.startTime};${ossConfig.expiredTime}"

        // Extract host and path
        val host = "${ossConfig.bucket}.cos.${ossConfig.cosRegion}.myqcloud.com"
        // limit = 2 keeps any later '?' inside the query part.
        val uriParts = uri.split("?", limit = 2)
        val pathPart = uriParts[0]

        // Sorted query parameters for signature
        var paramString = ""
        val paramList: String
        if (uriParts.size > 1) {
            val params = LinkedHashMap<String, String>()
            for (pair in uriParts[1].split("&")) {
                val kv = pair.split("=", limit = 2)
                // A key without '=' maps to an empty value, and a repeated key keeps its last
                // value.
                params[kv[0]] = if (kv.size > 1) kv[1] else ""
            }
            // Keys sort by UTF-16 code unit, so uppercase sorts before lowercase. For example,
            // "uploadId=x&partNumber=1" gives "partNumber=1&uploadId=x" and the list
            // "partNumber;uploadId".
            val sortedKeys = params.keys.sorted()
            paramString = sortedKeys.joinToString("&") { "$it=${params[it]}" }
            paramList = sortedKeys.joinToString(";") { it }
        } else {
            // With no query, paramString stays "" but still takes its own line in httpString.
            paramList = ""
        }

        // Host is the only signed header, and it must stay in step with q-header-list=host below.
        val hostHeader = "host=$host"

        // Build signature components
        val httpString = "${method.lowercase()}\n$pathPart\n$paramString\n$hostHeader\n"
        // This embeds the hex SHA-1 of httpString, not the string itself.
        val signatureBase = "sha1\n$keyTime\n${sha1Hash(httpString)}\n"

        // Calculate signature
        val signedKey = hmacSha1(ossConfig.tmpSecretKey, keyTime)
        // The hex text of the first HMAC, not its raw bytes, is the key for this one.
        val signature = hmacSha1(signedKey, signatureBase)

        // Build Authorization header
        val authorization = "q-sign-algorithm=sha1&q-ak=${ossConfig.tmpSecretId}" +
                "&q-sign-time=$keyTime&q-key-time=$keyTime" +
                "&q-header-list=host&q-url-param-list=$paramList&q-signature=$signature"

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
        val mac = Mac.getInstance("HmacSHA1")
        // Kotlin's toByteArray encodes UTF-8, for both the key and the message.
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
        val hash = mac.doFinal(message.toByteArray())
        // and(0xff) maps a signed byte to 0..255, and padStart keeps two digits, so 10 becomes
        // "0a". 20 bytes give 40 characters.
        return hash.joinToString("") { it.toInt().and(0xff).toString(16).padStart(2, '0') }
    }

    /**
     * SHA-1 hash function (hex-encoded output).
     */
    private fun sha1Hash(input: String): String {
        val digest = MessageDigest.getInstance("SHA-1")
        val hash = digest.digest(input.toByteArray())
        // This uses the same lowercase hex encoding as hmacSha1, as the signature base requires.
        return hash.joinToString("") { it.toInt().and(0xff).toString(16).padStart(2, '0') }
    }
}
