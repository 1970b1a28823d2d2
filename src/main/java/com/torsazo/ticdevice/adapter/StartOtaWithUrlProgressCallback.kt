/*
 * Only logs download percentages per device type. Nothing reaches the listener.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.util.TicLogger

/** 下载进度回调 */
internal class StartOtaWithUrlProgressCallback(
    private val deviceType: String,
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        TicLogger.d("startOtaWithUrl: $deviceType download $percent%")
    }
}
