/*
 * Calls TicDevice.getDeviceManager() anew each time this function is invoked.
 */
package cn.dranora.saas.alphasaas.ticdevice

import com.torsazo.ticdevice.TicDevice
import com.torsazo.ticdevice.TicDeviceManager

/**
 * 获取设备管理器
 */
internal object TicDeviceManagerProvider : () -> TicDeviceManager {
  override fun invoke(): TicDeviceManager = TicDevice.getDeviceManager()
}
