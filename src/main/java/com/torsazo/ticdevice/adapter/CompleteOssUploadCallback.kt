package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.util.TicLogger

/** 完成OSS分片上传回调 */
internal class CompleteOssUploadCallback(
    private val fileSn: Int,
    private val cdnUrl: String,
    private val adapter: TicPodsAdapter,
    private val fileSize: Int,
    private val localPath: String,
    private val retryCount: Int,
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, error: String?) {
        if (success) {
            // On success the cdnUrl is registered with the server, along with the size in bytes.
            TicLogger.d("uploadToOss completed: sn=$fileSn, ossUrl=$cdnUrl")
            // 上传成功，调用registerAudioOnServer回调
            adapter.registerAudioOnServer(fileSn, cdnUrl, fileSize)
        } else {
            // The whole file is uploaded again, not just the completion step, and the retry counts
            // against the same limit.
            TicLogger.e("completeOssUpload failed: sn=$fileSn, error=${error ?: ""}, 将重新上传整个文件")
            // completeOssUpload失败，需要重新上传整个文件
            adapter.retryOssUploadIfNeeded(fileSn, localPath, fileSize, retryCount)
        }
    }
}
