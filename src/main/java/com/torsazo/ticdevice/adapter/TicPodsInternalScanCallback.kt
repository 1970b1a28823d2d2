/*
 * Callback interface that receives each discovered TicPodsDevice and each device disconnect along
 * with its DisconnectReason.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.TicPodsDevice
import com.torsazo.ticdevice.model.DisconnectReason

/** 适配器内部扫描回调（设备管理器用于按 MAC 拦截扫描结果） */
interface TicPodsInternalScanCallback {
    fun onDeviceDiscovered(device: TicPodsDevice)

    fun onDeviceDisconnected(device: TicPodsDevice, reason: DisconnectReason)
}
