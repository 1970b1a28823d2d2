package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.model.TicDeviceError

/**
 * 无返回值操作结果回调。
 */
interface ResultCallback {
    /**
     * 操作成功。
     */
    fun onSuccess()

    /**
     * 操作失败。
     *
     * @param error 错误信息
     */
    fun onError(error: TicDeviceError)
}
