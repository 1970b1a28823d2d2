/*
 * Bridges a nullable Boolean read result to a React Native promise. A non-null value resolves it;
 * otherwise the promise is rejected.
 */
package cn.dranora.saas.alphasaas.ticdevice

import com.facebook.react.bridge.Promise

/**
 * 设备"端侧转写"开关读取回调。
 */
internal class AutoTranscribeEnabledCallback(
  private val promise: Promise
) : (Boolean?, String?) -> Unit {
  override fun invoke(result: Boolean?, error: String?) {
    if (result != null) {
      promise.resolve(result)
    } else {
      // A null result rejects even when error is also null, using "unknown" as the message.
      promise.reject("getAutoTranscribeEnabled_failed", error ?: "unknown")
    }
  }
}
