/*
 * Finishes a multipart upload by sending a signed POST for the file path and upload id, with an
 * XML body listing each part number and its ETag. The result always reaches the callback on the
 * main dispatcher: true with no message on HTTP 200, and false with a message for any other code
 * or any exception.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Complete multipart upload.
 */
internal suspend fun completeMultipartUploadCoroutine(
    fileUrl: String,
    uploadId: String,
    ossConfig: OssConfig,
    parts: List<Pair<Int, String>>,
    callback: (Boolean, String?) -> Unit
) {
    try {
        // The signed resource uses the same path and query as the request URL built below.
        val resId = "/$fileUrl?uploadId=$uploadId"
        val headers = TicDeviceApi.generateCosHeaders(ossConfig, "POST", resId).toMutableMap()
        // Content-Type is set after signing, so the signer never sees it.
        headers["Content-Type"] = "application/xml"

        val url = URL("${ossConfig.getUploadBaseURL()}/$fileUrl?uploadId=$uploadId")

        val xml = buildString {
            append("<CompleteMultipartUpload>\n")
            // Sorting lets callers pass parts in any order; for example, [(2,"b"),(1,"a")] is
            // written as part 1 and then part 2, with each ETag wrapped in quotes.
            parts.sortedBy { it.first }.forEach { (num, etag) ->
                append("<Part><PartNumber>$num</PartNumber><ETag>\"$etag\"</ETag></Part>\n")
            }
            append("</CompleteMultipartUpload>")
        }
        val body = xml.toByteArray(Charsets.UTF_8)

        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.doOutput = true
        for ((k, v) in headers) conn.setRequestProperty(k, v)
        TicLogger.d("TicDeviceApi completeMultipartUpload: parts=${parts.size}")

        try {
            // The body is written before responseCode is read, which is what sends the request and
            // waits for the reply.
            conn.outputStream.use { it.write(body) }

            val code = conn.responseCode
            // Only 200 counts as success; a 204, for example, is reported as "HTTP 204".
            if (code == 200) {
                TicLogger.d("TicDeviceApi completeMultipartUpload OK")
                withContext(Dispatchers.Main) {
                    callback(true, null)
                }
            } else {
                TicLogger.e("TicDeviceApi completeMultipartUpload failed: HTTP $code")
                withContext(Dispatchers.Main) {
                    callback(false, "HTTP $code")
                }
            }
        } finally {
            // This runs even when writing or reading throws, before the outer catch reports the
            // failure.
            conn.disconnect()
        }
    } catch (e: Exception) {
        // An exception thrown by the callback itself also lands here, so the callback is then
        // called a second time with false.
        TicLogger.e("TicDeviceApi completeMultipartUpload error: ${e.message}")
        withContext(Dispatchers.Main) {
            callback(false, e.message)
        }
    }
}
