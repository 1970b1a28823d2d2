package com.torsazo.ticdevice.audio

/**
 * Opus 播放事件回调，均在播放线程上调用。
 */
interface OpusPlaybackListener {
    /** 播放进度（毫秒）。 */
    fun onProgress(positionMs: Int, durationMs: Int) {}

    /** 播放到结尾。 */
    fun onCompleted() {}

    /** 文件无法解码或播放。 */
    fun onError(message: String) {}
}
