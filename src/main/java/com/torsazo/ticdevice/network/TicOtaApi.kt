/*
 * Checks a backend for newer firmware for the case, the pods and the 4G module, and downloads
 * firmware files to disk, using plain HttpURLConnection and Gson. The public check methods launch
 * on a private IO scope and call the blocking internal checkers checkCaseAndPods and
 * check4GModule. They wrap the results in an OtaCheckResult and deliver it, or an error message,
 * to a callback on the Main dispatcher. There are two downloadFirmware overloads that stream to a
 * file with 0–100 progress. The callback overload runs on the shared scope, and currentDownloadJob
 * tracks its single active job so cancelDownload can stop it. The suspend overload runs in the
 * caller's coroutine and deletes its partial file when cancelled.
 */
package com.torsazo.ticdevice.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.torsazo.ticdevice.TicDevice
import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.model.OtaUpdateInfo
import com.torsazo.ticdevice.util.TicLogger
import com.torsazo.ticdevice.util.VersionUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.io.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TIC 设备 OTA 固件更新 API。
 *
 * 使用 HttpURLConnection 实现，不依赖三方网络库。
 *
 * 查询接口：GET /plugin/version/latest?deviceType=pods，Header 携带 Authorization: Bearer <token>。
 * 响应体为 JSON，版本信息在 data.val（JSON 字符串）内：case、pods 节点及 memTxt。
 */
object TicOtaApi {

    private const val TAG = "TicOtaApi"
    /**
     * Timeouts are in milliseconds: 15 s to connect and 30 s per read for queries. Downloads allow
     * 300_000 ms (5 minutes) between reads so that slow firmware transfers are not cut off.
     */
    private const val CONNECT_TIMEOUT = 15_000
    private const val READ_TIMEOUT = 30_000
    private const val DOWNLOAD_READ_TIMEOUT = 300_000

    /**
     * This is a getter, so every request reads the current TicDevice.serverEnvironment, and an
     * environment change applies to the next call.
     */
    private val baseUrl: String
        get() = TicDevice.serverEnvironment.baseUrl

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or its siblings.
     * Dispatchers.IO is used because every request here blocks its thread. The scope itself is
     * never cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var currentDownloadJob: Job? = null

    /**
     * Runs the case/pods query and then, only when has4G is true and moduleModel is not blank, the
     * 4G query, one after the other. If either query throws, any partial result is dropped and
     * only the error message reaches the callback.
     */
    fun checkOtaUpdate(
        authToken: String?,
        caseFwVersion: String,
        podsFwVersion: String?,
        moduleModel: String?,
        has4G: Boolean,
        callback: (OtaCheckResult?, String?) -> Unit
    ) {
        scope.launch {
            try {
                val caseAndPods = checkCaseAndPods(authToken, caseFwVersion, podsFwVersion)
                // moduleModel is what check4GModule sends to the server as its currentVersion
                // parameter.
                val module4GUpdate = if (has4G && !moduleModel.isNullOrBlank()) check4GModule(moduleModel) else null
                val result = OtaCheckResult(
                    caseUpdate = caseAndPods?.first,
                    podsUpdate = caseAndPods?.second,
                    module4GUpdate = module4GUpdate
                )
                // The callback runs on Main so it can update UI directly.
                withContext(Dispatchers.Main) { callback(result, null) }
            } catch (e: Exception) {
                // Some exceptions carry no message, so the callback still gets non-null text.
                withContext(Dispatchers.Main) { callback(null, e.message ?: "Unknown error") }
            }
        }
    }

    /**
     * Passes null as the pods version and discards the pods half of the result, so only a case
     * update can be reported.
     */
    fun checkCaseOnly(
        authToken: String?,
        caseFwVersion: String,
        callback: (OtaCheckResult?, String?) -> Unit
    ) {
        scope.launch {
            try {
                val caseAndPods = checkCaseAndPods(authToken, caseFwVersion, null)
                val result = OtaCheckResult(
                    caseUpdate = caseAndPods?.first,
                    podsUpdate = null,
                    module4GUpdate = null
                )
                withContext(Dispatchers.Main) { callback(result, null) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback(null, e.message ?: "Unknown error") }
            }
        }
    }

    /**
     * Passes an empty case version and keeps only the pods half of the result.
     */
    fun checkPodsOnly(
        authToken: String?,
        podsFwVersion: String?,
        callback: (OtaCheckResult?, String?) -> Unit
    ) {
        scope.launch {
            try {
                val caseAndPods = checkCaseAndPods(authToken, "", podsFwVersion)
                val result = OtaCheckResult(
                    caseUpdate = null,
                    podsUpdate = caseAndPods?.second,
                    module4GUpdate = null
                )
                withContext(Dispatchers.Main) { callback(result, null) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback(null, e.message ?: "Unknown error") }
            }
        }
    }

    /**
     * Only the 4G query runs here, and it sends no auth token.
     */
    fun check4GModuleOnly(
        moduleModel: String,
        callback: (OtaCheckResult?, String?) -> Unit
    ) {
        scope.launch {
            try {
                val result = OtaCheckResult(
                    caseUpdate = null,
                    podsUpdate = null,
                    module4GUpdate = check4GModule(moduleModel)
                )
                withContext(Dispatchers.Main) { callback(result, null) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback(null, e.message ?: "Unknown error") }
            }
        }
    }

    /**
     * 查询主板和底座固件版本（GET /plugin/version/latest?deviceType=pods，Header: Bearer token）。
     * 响应 data.val 为 JSON 字符串，解析 case / pods 节点的 version、url；描述优先节点内 txt，无则 memTxt。
     */
    internal fun checkCaseAndPods(
        authToken: String?,
        caseFwVersion: String,
        podsFwVersion: String?
    ): Pair<OtaUpdateInfo?, OtaUpdateInfo?>? {
        // This call blocks, so call it off the main thread. It returns null when the body has no
        // data object or no val, and otherwise a Pair whose halves are null when no newer version
        // qualifies. It throws IOException on a non-200 HTTP status or body code, and lets Gson
        // parse errors propagate.
        val url = URL("$baseUrl/plugin/version/latest?deviceType=pods")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = CONNECT_TIMEOUT
        connection.readTimeout = READ_TIMEOUT
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("api-version", "v3")
        // The token is optional: a null or blank token omits the Authorization header.
        if (!authToken.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $authToken")
        }

        try {
            // Reading responseCode sends the request, so network failures surface here as
            // IOException. The finally block still disconnects.
            val responseCode = connection.responseCode
            if (responseCode != 200) {
                TicLogger.e("$TAG checkCaseAndPods HTTP $responseCode")
                throw IOException("HTTP $responseCode")
            }

            val body = connection.inputStream.bufferedReader().readText()
            val json = JsonParser.parseString(body).asJsonObject
            // A missing code compares as null != 200 and also throws. For example, {"code":401}
            // gives IOException("code 401").
            if (json.get("code")?.asInt != 200) throw IOException("code ${json.get("code")}")

            val data = json.getAsJsonObject("data") ?: return null
            // val is a JSON document stored as a string, so the body is parsed a second time.
            val valJson = data.get("val")?.asString ?: return null
            val versionData = JsonParser.parseString(valJson).asJsonObject

            var caseInfo: OtaUpdateInfo? = null
            var podsInfo: OtaUpdateInfo? = null

            val caseObj = versionData.getAsJsonObject("case")
            if (caseObj != null) {
                val ota = OtaUpdateInfo(
                    currentVersion = caseFwVersion,
                    newVersion = caseObj.get("version")?.asString ?: "",
                    downloadUrl = caseObj.get("url")?.asString ?: "",
                    changelog = parseChangelog(caseObj, versionData)
                )
                // A case update is offered only when the server gives both a version and a URL,
                // and VersionUtils.isNewer(new, current) holds.
                if (ota.newVersion.isNotBlank() && ota.downloadUrl.isNotBlank() && VersionUtils.isNewer(ota.newVersion, caseFwVersion)) {
                    caseInfo = ota
                }
            }

            val podsObj = versionData.getAsJsonObject("pods")
            if (podsObj != null) {
                val ota = OtaUpdateInfo(
                    currentVersion = podsFwVersion ?: "",
                    newVersion = podsObj.get("version")?.asString ?: "",
                    downloadUrl = podsObj.get("url")?.asString ?: "",
                    changelog = parseChangelog(podsObj, versionData)
                )
                // The pods rule differs from the case rule. It requires the device's pods version
                // to be non-blank, so a null or empty podsFwVersion never yields a pods update. It
                // does not check the URL.
                if (ota.newVersion.isNotBlank() && ota.currentVersion.isNotBlank() && VersionUtils.isNewer(ota.newVersion, ota.currentVersion)) {
                    podsInfo = ota
                }
            }

            return Pair(caseInfo, podsInfo)
        } finally {
            // Disconnecting in finally releases the connection on every path, including the early
            // null returns and thrown exceptions.
            connection.disconnect()
        }
    }

    /**
     * 查询 4G 模块升级（GET /ticpods/ota/query?currentVersion=xxx）。
     * 无需 token；HTTP 200 且 body.code === 200；有版本时 data.targetVersion、data.otaUrl1、data.description。
     */
    internal fun check4GModule(currentVersion: String): OtaUpdateInfo? {
        // The version is URL-encoded because it is placed in the query string. For example, a
        // space becomes '+'.
        val url = URL("$baseUrl/ticpods/ota/query?currentVersion=${URLEncoder.encode(currentVersion, "UTF-8")}")
        TicLogger.d("$TAG check4GModule url=$url, currentVersion=$currentVersion")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = CONNECT_TIMEOUT
        connection.readTimeout = READ_TIMEOUT
        connection.setRequestProperty("Content-Type", "application/json")

        try {
            val responseCode = connection.responseCode
            TicLogger.d("$TAG check4GModule HTTP $responseCode")
            if (responseCode != 200) {
                TicLogger.e("$TAG check4GModule HTTP $responseCode")
                throw IOException("HTTP $responseCode")
            }

            val body = connection.inputStream.bufferedReader().readText()
            TicLogger.d("$TAG check4GModule response body length=${body.length}")
            val json = JsonParser.parseString(body).asJsonObject
            if (json.get("code")?.asInt != 200) {
                TicLogger.e("$TAG check4GModule parse failed, code != 200")
                throw IOException("code ${json.get("code")}")
            }

            val data = json.getAsJsonObject("data") ?: return null
            val serverVersion = data.get("targetVersion")?.asString ?: ""
            val downloadUrl = data.get("otaUrl1")?.asString ?: ""
            // An update is detected by plain string inequality, not by ordering. A server "1.0"
            // against a current "2.0" still counts as an update.
            val hasUpdate = serverVersion.isNotBlank() && serverVersion != currentVersion
            TicLogger.d("$TAG check4GModule: server=$serverVersion, current=$currentVersion, hasUpdate=$hasUpdate")

            if (!hasUpdate) {
                TicLogger.d("$TAG check4GModule result: no update available")
                return null
            }

            // description is itself a JSON string, and only its "zh" array is read. Any parse
            // failure is swallowed, so a bad description gives an empty changelog instead of
            // failing the check.
            val descriptions = mutableListOf<String>()
            val descStr = data.get("description")?.asString
            try {
                if (!descStr.isNullOrBlank()) {
                    val rootObj = JsonParser.parseString(descStr).asJsonObject
                    rootObj.getAsJsonArray("zh")?.forEach { descriptions.add(it.asString) }
                }
            } catch (_: Exception) { }

            TicLogger.d("$TAG check4GModule result: update available $currentVersion → $serverVersion")
            // Only the version was checked above, so downloadUrl here may be empty.
            return OtaUpdateInfo(
                currentVersion = currentVersion,
                newVersion = serverVersion,
                downloadUrl = downloadUrl,
                changelog = descriptions
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Uses the component's own "txt" object if present, otherwise the top-level "memTxt". If the
     * chosen object has no "zh" array, the result is empty. For example, a "txt" without "zh" does
     * not fall back to "memTxt".
     */
    private fun parseChangelog(componentObj: JsonObject, versionData: JsonObject): List<String> {
        val txtObj = componentObj.getAsJsonObject("txt") ?: versionData.getAsJsonObject("memTxt")
        val zhArray = txtObj?.getAsJsonArray("zh") ?: return emptyList()
        return zhArray.map { it.asString }
    }

    /**
     * 下载固件文件。
     *
     * @param downloadUrl 下载链接（来自 OtaUpdateInfo.downloadUrl）
     * @param destDir 目标目录
     * @param onProgress 进度回调（0-100）
     * @param onComplete 完成回调（传入本地文件绝对路径）
     * @param onError 错误回调
     */
    fun downloadFirmware(
        downloadUrl: String,
        destDir: File,
        onProgress: (Int) -> Unit,
        onComplete: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // Starting a new download cancels the previous one. That cancellation is cooperative, so
        // the old job stops at its next ensureActive or withContext.
        currentDownloadJob?.cancel()
        currentDownloadJob = scope.launch {
            try {
                // The mkdirs result is ignored. If the directory cannot be created, opening the
                // output file throws and onError is called.
                if (!destDir.exists()) destDir.mkdirs()
                // 文件名取 URL 最后一段（去掉查询参数）
                val destFile = File(destDir, downloadUrl.substringAfterLast('/').substringBefore('?'))
                val connection = URL(downloadUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = CONNECT_TIMEOUT
                connection.readTimeout = DOWNLOAD_READ_TIMEOUT
                try {
                    val responseCode = connection.responseCode
                    // return@launch skips onComplete, and no file has been created at this point.
                    if (responseCode != 200) {
                        withContext(Dispatchers.Main) { onError("HTTP $responseCode") }
                        return@launch
                    }
                    // The length is -1 when the server does not send it. In that case no progress
                    // is reported, only completion.
                    val total = connection.contentLengthLong
                    connection.inputStream.use { input ->
                        destFile.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var downloaded = 0L
                            var lastProgress = -1
                            while (true) {
                                // ensureActive throws CancellationException once the job is
                                // cancelled, which ends the loop between buffer reads.
                                ensureActive()
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                                downloaded += read
                                if (total > 0) {
                                    // Long arithmetic avoids overflow before the division. For
                                    // example, 524288 bytes of 2097152 gives 52428800 / 2097152 =
                                    // 25.
                                    val progress = (downloaded * 100 / total).toInt()
                                    // Progress only rises, so reporting only changes limits the
                                    // callback to at most 101 calls (0 through 100).
                                    if (progress != lastProgress) {
                                        lastProgress = progress
                                        // The loop suspends until Main has run onProgress, so a
                                        // busy main thread slows the download.
                                        withContext(Dispatchers.Main) { onProgress(progress) }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                // onComplete fires only after both streams are closed and the connection is
                // released, so the file is fully written.
                withContext(Dispatchers.Main) { onComplete(destFile.absolutePath) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onError(e.message ?: "Unknown error") }
            }
        }
    }

    /**
     * 取消当前下载。
     */
    fun cancelDownload() {
        // No callback is fired on cancel. Clearing the reference leaves nothing for a later call
        // to cancel.
        currentDownloadJob?.cancel()
        currentDownloadJob = null
    }

    /**
     * 下载 OTA 固件，使用 HttpURLConnection。
     *
     * @param destDir 目标目录，固件文件将保存在其中
     * @param downloadUrl 固件下载地址
     * @param onError 下载失败回调
     * @param onProgress 下载进度回调（0-100）
     * @param onComplete 下载完成回调，返回固件文件路径
     */
    suspend fun downloadFirmware(
        destDir: File,
        downloadUrl: String,
        onError: (String) -> Unit,
        onProgress: ((Int) -> Unit),
        onComplete: (String) -> Unit
    ) = withContext(Dispatchers.IO) {
        // This overload runs in the caller's coroutine and is not tracked by currentDownloadJob,
        // so cancelDownload does not affect it. partialFile is set only once streaming starts, so
        // cancelling earlier leaves nothing to delete.
        var partialFile: File? = null
        try {
            if (!destDir.exists()) {
                destDir.mkdirs()
            }
            val fileName = downloadUrl.substringAfterLast("/").substringBefore("?")
                .ifBlank { "firmware.bin" }
            val destFile = File(destDir, fileName)

            val connection = URL(downloadUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT
            // readTimeout 为 5 分钟
            connection.readTimeout = DOWNLOAD_READ_TIMEOUT
            try {
                val responseCode = connection.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    withContext(Dispatchers.Main) {
                        onError("HTTP $responseCode")
                    }
                    return@withContext
                }

                // contentLength is an Int and is -1 when unknown or when the size exceeds
                // Int.MAX_VALUE. Either way, no progress is reported.
                val totalSize = connection.contentLength.toLong()
                var downloadedSize = 0L
                val buffer = ByteArray(8192)
                var bytesRead: Int
                var lastReportedProgress = -1

                partialFile = destFile
                connection.inputStream.use { input ->
                    FileOutputStream(destFile).use { output ->
                        while (isActive) {
                            bytesRead = input.read(buffer)
                            if (bytesRead == -1) break
                            output.write(buffer, 0, bytesRead)
                            downloadedSize += bytesRead
                            if (totalSize > 0) {
                                val progress = (downloadedSize * 100 / totalSize).toInt()
                                if (progress != lastReportedProgress) {
                                    lastReportedProgress = progress
                                    withContext(Dispatchers.Main) {
                                        onProgress(progress)
                                    }
                                }
                            }
                        }
                    }
                }

                // When cancelled, the file is deleted and no callback fires. A cancellation thrown
                // from inside withContext instead lands in the catch at 419, which also deletes
                // the file.
                if (isActive) {
                    withContext(Dispatchers.Main) {
                        onComplete(destFile.absolutePath)
                    }
                } else {
                    // 协程被取消，删除未完成的文件
                    destFile.delete()
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: CancellationException) {
            TicLogger.d("TicOtaApi firmware download cancelled")
            partialFile?.delete()
            // The exception is rethrown so the caller's coroutine still sees the cancellation.
            throw e
        } catch (e: Exception) {
            TicLogger.e("TicOtaApi downloadFirmware error: ${e.message}")
            withContext(Dispatchers.Main) {
                // Falls back to toString so the error text at least names the exception class when
                // there is no message.
                onError(e.message ?: e.toString())
            }
        }
    }

}
