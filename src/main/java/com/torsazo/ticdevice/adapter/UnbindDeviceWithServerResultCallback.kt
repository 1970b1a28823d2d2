/*
 * Posts the server unbind outcome to the listener on the adapter's handler. Only the success flag
 * is passed, and the error is always null.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.device.TicPodsDeviceImpl

/** 云端解绑结果回调 */
internal class UnbindDeviceWithServerResultCallback(
    private val adapter: TicPodsAdapter,
    private val device: TicPodsDeviceImpl,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        adapter.handler.post {
            adapter.eventListener?.onUnbindWithServerCompleted(device, success, null)
        }
    }
}
