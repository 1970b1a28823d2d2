package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.TicPodsDevice
import com.torsazo.ticdevice.model.TicDeviceError

/**
 * 连接/断开状态回调。
 */
interface PodsConnectionCallback {
    /**
     * 连接成功回调。
     *
     * @param device 已连接的设备
     */
    fun onConnected(device: TicPodsDevice)

    /**
     * 断开连接回调。
     *
     * @param device 已断开的设备
     */
    fun onDisconnected(device: TicPodsDevice)

    /**
     * 连接失败或异常。
     *
     * @param error 错误信息
     */
    fun onError(error: TicDeviceError)
}
