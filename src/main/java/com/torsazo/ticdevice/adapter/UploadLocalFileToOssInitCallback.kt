/*
 * Second step of the OSS upload. With an upload id, it splits the local file into chunks and
 * starts uploading part 1 through adapter.uploadNextChunk. Without an id, it asks the adapter to
 * retry.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.model.OssStreamUploadState
import com.torsazo.ticdevice.util.TicLogger
import java.io.File

/** 初始化分片上传回调 */
internal class UploadLocalFileToOssInitCallback(
    private val fileSn: Int,
    private val adapter: TicPodsAdapter,
    private val localPath: String,
    private val fileSize: Int,
    private val retryCount: Int,
    private val ossConfig: OssConfig,
    private val fileUrl: String,
) : (String?, String?) -> Unit {
    override fun invoke(uploadId: String?, error: String?) {
        if (uploadId == null) {
            TicLogger.e("uploadLocalFileToOss: 初始化分片上传失败 sn=$fileSn, error=${error ?: ""}")
            adapter.retryOssUploadIfNeeded(fileSn, localPath, fileSize, retryCount)
            return
        }
        TicLogger.d("uploadLocalFileToOss: 开始分片上传 sn=$fileSn, uploadId=$uploadId")
        val file = File(localPath)
        // 每片 1MB
        val chunkSize = OssStreamUploadState.CHUNK_SIZE
        // Ceiling division on Long values. With a chunk size of 1,048,576, a 2,500,000-byte file
        // gives 3,548,575 / 1,048,576 = 3 chunks, while an empty or missing file gives 0.
        val totalChunks = ((file.length() + chunkSize - 1) / chunkSize).toInt()
        // Part numbers start at 1, and a fresh empty list collects the etags.
        adapter.uploadNextChunk(ossConfig, fileUrl, uploadId, file, fileSn,
            localPath, 1, totalChunks, chunkSize, mutableListOf(), retryCount)
    }
}
