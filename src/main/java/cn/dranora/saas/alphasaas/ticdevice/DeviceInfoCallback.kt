/*
 * Turns a device info list callback into a promise. An error rejects it; otherwise each map is
 * converted through module.mapFromAnyMap into a JS array.
 */
package cn.dranora.saas.alphasaas.ticdevice

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

/**
 * 设备信息回调。
 */
internal class DeviceInfoCallback(
  private val promise: Promise,
  private val module: TicDeviceModule
) : (List<Map<String, Any?>>?, String?) -> Unit {
  override fun invoke(deviceInfoList: List<Map<String, Any?>>?, error: String?) {
    // Error is checked first, so it wins even if a list also arrives.
    if (error != null) {
      promise.reject("DEVICE_INFO_ERROR", error)
      return
    }
    val array = Arguments.createArray()
    // A null list with no error resolves to an empty array.
    deviceInfoList?.forEach { deviceInfo ->
      array.pushMap(module.mapFromAnyMap(deviceInfo))
    }
    promise.resolve(array)
  }
}
