/*
 * Starts a multipart upload by signing a POST to the object's "?uploads" resource, sending it with
 * those headers and pulling the UploadId out of the XML reply. Each outcome (non-200 status,
 * missing UploadId, success or a thrown exception) goes to its own helper with the callback,
 * inside the Main dispatcher. The network work itself runs on the caller's dispatcher.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun initiateMultipartUploadCoroutine(
    fileUrl: String,
    ossConfig: OssConfig,
    callback: (String?, String?) -> Unit
) {
    try {
        // The signed resource path must match the path and query sent below. For fileUrl "a/b.mp4"
        // it is "/a/b.mp4?uploads".
        val resourcePath = "/$fileUrl?uploads"
        val cosHeaders = TicDeviceApi.generateCosHeaders(ossConfig, "POST", resourcePath)

        val urlString = "${ossConfig.getUploadBaseURL()}/${fileUrl}?uploads"
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 15000
        connection.readTimeout = 30000

        for ((key, value) in cosHeaders) {
            connection.setRequestProperty(key, value)
        }
        // This is set after the signed headers, so it replaces any Content-Type they carried.
        connection.setRequestProperty("Content-Type", "application/octet-stream")

        try {
            val responseCode = connection.responseCode

            if (responseCode != 200) {
                withContext(Dispatchers.Main) {
                    multipartInitHttpError(callback, responseCode)
                }
                // Returning here still runs the finally block, so the connection is disconnected.
                return
            }

            val xmlResponse = connection.inputStream.bufferedReader().readText()
            // The lazy group stops at the first closing tag, and only the first UploadId is used.
            val uploadIdRegex = "<UploadId>(.+?)</UploadId>".toRegex()
            val uploadIdMatch = uploadIdRegex.find(xmlResponse)

            if (uploadIdMatch != null) {
                val uploadId = uploadIdMatch.groupValues[1]
                TicLogger.d("TicDeviceApi initiateMultipartUpload OK: uploadId=$uploadId")
                withContext(Dispatchers.Main) {
                    multipartInitSucceeded(callback, uploadId)
                }
            } else {
                withContext(Dispatchers.Main) {
                    multipartInitNoUploadId(callback)
                }
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi initiateMultipartUpload error: ${e.message}")
        withContext(Dispatchers.Main) { multipartInitException(callback, e) }
    }
}
