/*
 * First step of a silent OSS upload. With a config, it starts a multipart upload and passes
 * everything on to UploadLocalFileToOssInitCallback. Without one, it asks the adapter to retry.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.network.TicDeviceApi
import com.torsazo.ticdevice.util.TicLogger

/** 获取OSS配置回调 */
internal class UploadLocalFileToOssConfigCallback(
    private val fileSn: Int,
    private val adapter: TicPodsAdapter,
    private val localPath: String,
    private val fileSize: Int,
    private val retryCount: Int,
    private val fileUrl: String,
) : (OssConfig?, String?) -> Unit {
    override fun invoke(config: OssConfig?, error: String?) {
        if (config == null) {
            TicLogger.e("uploadLocalFileToOss: 获取OSS配置失败 sn=$fileSn, error=${error ?: ""}")
            // retryCount is passed on unchanged. Any retry limit is applied inside
            // adapter.retryOssUploadIfNeeded.
            adapter.retryOssUploadIfNeeded(fileSn, localPath, fileSize, retryCount)
            return
        }
        TicDeviceApi.initiateMultipartUpload(config, fileUrl,
            UploadLocalFileToOssInitCallback(fileSn, adapter, localPath, fileSize, retryCount, config, fileUrl))
    }
}
