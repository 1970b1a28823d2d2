package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.util.TicLogger
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

object TicOtaApi {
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
        try {
            if (!destDir.exists()) {
                destDir.mkdirs()
            }
            val fileName = downloadUrl.substringAfterLast("/").substringBefore("?")
                .ifBlank { "firmware.bin" }
            val destFile = File(destDir, fileName)

            val connection = URL(downloadUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            // readTimeout 为 5 分钟
            connection.readTimeout = 300000
            try {
                val responseCode = connection.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    withContext(Dispatchers.Main) {
                        onError("HTTP $responseCode")
                    }
                    return@withContext
                }

                val totalSize = connection.contentLength.toLong()
                var downloadedSize = 0L
                val buffer = ByteArray(8192)
                var bytesRead: Int
                var lastReportedProgress = -1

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
        } catch (e: Exception) {
            TicLogger.e("TicOtaApi downloadFirmware error: ${e.message}")
            withContext(Dispatchers.Main) {
                onError(e.message ?: e.toString())
            }
        }
    }

}
