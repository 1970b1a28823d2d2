/*
 * Turns a WebRTC stats result into a local audio volume from 0 to 100: it scans ssrc reports for
 * audioInputLevel, converts the value with getPercentVolume and passes it to successHandler, while
 * failures pass only the error message to failureHandler.
 */
package com.calvovex.rtc.internal

import com.calvovex.owt.base.ActionCallback
import com.calvovex.owt.base.OwtError
import org.webrtc.StatsReport

/**
 * 获取本地流音量回调类
 */
class LocalStreamVolumeCallback(
    private val successHandler: (Int) -> Unit, private val failureHandler: (String) -> Unit
) : ActionCallback<Array<StatsReport>>{

    override fun onSuccess(result: Array<StatsReport>?) {
        // 只保留 ssrc 类型的统计信息
        var streamVolume = 0
        result?.filter {
            it.type == "ssrc"
        }?.let {
            it.forEach {
                it.values?.forEach {
                    if (it.name == "audioInputLevel") {
                        // If several ssrc reports carry this value, the last one wins; if none do,
                        // or the result is null, 0 is reported.
                        streamVolume = getPercentVolume(it.value.toInt())
                    }
                }
            }
        }

        successHandler.invoke(streamVolume)
    }

    override fun onFailure(error: OwtError) {
        failureHandler(error.errorMessage)
    }

}
