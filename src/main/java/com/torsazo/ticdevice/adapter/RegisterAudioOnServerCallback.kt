/*
 * Only logs the outcome of registering an uploaded recording. A failure is neither retried nor
 * reported to the listener.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.util.TicLogger

/** 注册音频到服务器回调 */
internal class RegisterAudioOnServerCallback(
    private val fileSn: Int,
    private val uuid: String,
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, error: String?) {
        if (success) {
            TicLogger.d("registerAudioOnServer OK: fileSn=$fileSn, uuid=$uuid")
        } else {
            TicLogger.e("registerAudioOnServer failed: fileSn=$fileSn, error=${error ?: ""}")
        }
    }
}
