package com.gensee.cloudsdk.signal

import androidx.lifecycle.MutableLiveData
import com.calvovex.rtc.signal.EventSignalInfo

/**
 * 音视频数据实时推送
 */
object SignalLiveData : MutableLiveData<EventSignalInfo>()
