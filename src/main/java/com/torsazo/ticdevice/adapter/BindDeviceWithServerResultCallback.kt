/*
 * Handles the server's answer to a cloud bind request. Success is posted to the listener with the
 * result map. Failure first tries to undo the BLE binding, then posts the error.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.device.TicPodsDeviceImpl
import com.nveasy.ble.data.NvEasyBleDevice

/** 后台绑定云端结果回调 */
internal class BindDeviceWithServerResultCallback(
    private val adapter: TicPodsAdapter,
    private val nvDevice: NvEasyBleDevice,
    private val device: TicPodsDeviceImpl,
) : (Boolean, Map<String, Any?>?, String?) -> Unit {
    override fun invoke(success: Boolean, result: Map<String, Any?>?, error: String?) {
        if (success) {
            adapter.handler.post {
                adapter.eventListener?.onBindWithServerCompleted(device, true, result, null)
            }
        } else {
            // 云端绑定失败，如果不是"已绑定"错误，回滚BLE绑定
            if (error?.contains("已绑定") != true) {
                // Exceptions from the rollback are swallowed so the failure callback still runs. A
                // null error also triggers the rollback.
                try { adapter.nvEasyManager.boundDevice(nvDevice, false) } catch (_: Exception) { }
            }
            adapter.handler.post {
                adapter.eventListener?.onBindWithServerCompleted(device, false, null, error)
            }
        }
    }
}
