/*
 * Once the firmware download for this device type finishes, passes its local path to
 * adapter.startOta with the stored MAC and child flag.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.util.TicLogger

/** 下载完成回调 */
internal class StartOtaWithUrlCompleteCallback(
    private val deviceType: String,
    private val adapter: TicPodsAdapter,
    private val deviceMac: String,
    private val isChildDevice: Boolean,
) : (String) -> Unit {
    override fun invoke(localPath: String) {
        TicLogger.d("startOtaWithUrl: $deviceType download complete -> $localPath")
        adapter.startOta(deviceMac, localPath, isChildDevice)
    }
}
