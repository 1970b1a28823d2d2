/*
 * Reports a failed firmware download to the listener on the adapter's handler. No OTA is attempted
 * after this.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.device.TicPodsDeviceImpl
import com.torsazo.ticdevice.util.TicLogger

/** 下载失败回调 */
internal class StartOtaWithUrlFailedCallback(
    private val deviceType: String,
    private val adapter: TicPodsAdapter,
    private val isChildDevice: Boolean,
    private val device: TicPodsDeviceImpl,
) : (String) -> Unit {
    /**
     * The error is logged before posting, so it is recorded even when no listener is set.
     */
    override fun invoke(error: String) {
        TicLogger.e("startOtaWithUrl: $deviceType download failed: $error")
        adapter.handler.post {
            // Child devices get onChildOtaCompleted without the message, and others get
            // onOtaCompleted with the error text.
            if (isChildDevice) {
                adapter.eventListener?.onChildOtaCompleted(device, false)
            } else {
                adapter.eventListener?.onOtaCompleted(device, false, "下载失败: $error")
            }
        }
    }
}
