package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.model.TicDeviceError

/**
 * 录音操作回调。
 */
interface RecordCallback {
    /**
     * 成功回调。
     *
     * @param recordId 录音会话 ID，可能为 null
     */
    fun onSuccess(recordId: String? = null)

    /**
     * 失败回调。
     *
     * @param error 错误信息
     */
    fun onError(error: TicDeviceError)
}
