/*
 * Resolves with the requested enabled value when the write succeeds, and rejects with the error or
 * "unknown" otherwise.
 */
package cn.dranora.saas.alphasaas.ticdevice

import com.facebook.react.bridge.Promise

/**
 * 设备"端侧转写"开关写入回调。
 */
internal class SetAutoTranscribeEnabledCallback(
  private val promise: Promise,
  private val enabled: Boolean
) : (Boolean, String?) -> Unit {
  override fun invoke(success: Boolean, error: String?) {
    if (success) {
      promise.resolve(enabled)
    } else {
      promise.reject("setAutoTranscribeEnabled_failed", error ?: "unknown")
    }
  }
}
