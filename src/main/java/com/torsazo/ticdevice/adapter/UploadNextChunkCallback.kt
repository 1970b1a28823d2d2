/*
 * Runs after each part upload. A returned etag is recorded and the next part is requested, so
 * parts go up one at a time in order. A missing etag ends the chain and requests a retry of the
 * whole file.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.util.TicLogger
import java.io.File

/** 上传下一数据块回调 */
internal class UploadNextChunkCallback(
    private val uploadedParts: MutableList<Pair<Int, String>>,
    private val partNumber: Int,
    private val adapter: TicPodsAdapter,
    private val ossConfig: OssConfig,
    private val fileUrl: String,
    private val uploadId: String,
    private val file: File,
    private val fileSn: Int,
    private val localPath: String,
    private val totalChunks: Int,
    private val chunkSize: Int,
    private val retryCount: Int,
) : (String?, String?) -> Unit {
    override fun invoke(etag: String?, error: String?) {
        if (etag != null) {
            // The same list instance is passed along the chain, collecting (partNumber, etag)
            // pairs in upload order.
            uploadedParts.add(partNumber to etag)
            adapter.uploadNextChunk(ossConfig, fileUrl, uploadId, file, fileSn,
                localPath, partNumber + 1, totalChunks, chunkSize, uploadedParts, retryCount)
        } else {
            TicLogger.e("uploadNextChunk failed: sn=$fileSn, part=$partNumber, error=$error, 将重新上传整个文件")
            // 上传分片失败，需要重新上传整个文件
            adapter.retryOssUploadIfNeeded(fileSn, localPath, File(localPath).length().toInt(), retryCount)
        }
    }
}
