/*
 * Receives the outcome of the BLE bind step and sends the cloud bind request only when both flags
 * are true. The server's answer goes to BindDeviceWithServerResultCallback, which may roll the BLE
 * bind back.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.TicDevice
import com.torsazo.ticdevice.device.TicPodsDeviceImpl
import com.torsazo.ticdevice.network.TicDeviceApi
import com.nveasy.ble.data.NvEasyBleDevice

/** BLE绑定结果回调，成功后自动触发云端绑定 */
internal class BleBindCallback(
    private val sn: String,
    private val name: String,
    private val timeZone: Int,
    private val serverDeviceMac: String,
    private val adapter: TicPodsAdapter,
    private val nvDevice: NvEasyBleDevice,
    private val device: TicPodsDeviceImpl,
) : (Boolean, Boolean) -> Unit {
    override fun invoke(success: Boolean, isBleBindSuccess: Boolean) {
        if (success && isBleBindSuccess) {
            // timeZone is sent under the key timeIndex, and type is always "pods".
            val params: Map<String, Any> = mapOf(
                "sn" to sn,
                "name" to name,
                "timeIndex" to timeZone,
                "type" to "pods",
                "deviceMac" to serverDeviceMac,
            )
            TicDeviceApi.bindDevice(TicDevice.authToken, params, BindDeviceWithServerResultCallback(adapter, nvDevice, device))
        } else {
            // If either flag is false, no server call is made and the failure is reported at once.
            adapter.handler.post {
                adapter.eventListener?.onBindWithServerCompleted(device, false, null, "BLE bind failed")
            }
        }
    }
}
