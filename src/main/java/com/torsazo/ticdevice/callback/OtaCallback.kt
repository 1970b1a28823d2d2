package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.model.TicDeviceError

/**
 * OTA 升级回调。
 */
interface OtaCallback {
    /**
     * 升级进度更新。
     *
     * @param progress 进度
     */
    fun onProgress(progress: Float)

    /**
     * 升级完成。
     */
    fun onCompleted()

    /**
     * 升级失败。
     *
     * @param error 错误信息
     */
    fun onError(error: TicDeviceError)
}
