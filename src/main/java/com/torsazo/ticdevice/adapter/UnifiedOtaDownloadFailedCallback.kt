/*
 * Logs which OTA step's download failed, then ends the whole unified OTA as failed through
 * adapter.finishUnifiedOta.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.model.OtaStep
import com.torsazo.ticdevice.util.TicLogger

/** 下载失败回调 */
internal class UnifiedOtaDownloadFailedCallback(
    private val step: OtaStep,
    private val adapter: TicPodsAdapter,
) : (String) -> Unit {
    override fun invoke(error: String) {
        TicLogger.e("Unified OTA: download failed for $step: $error")
        adapter.finishUnifiedOta(success = false)
    }
}
