/*
 * Holds mutable settings for the local stream: a MediaProjection that stays null until set,
 * resolution, frame rate, send mode and publish options, defaulting to 1280x720 at 30 fps with
 * automatic quality.
 */
package com.calvovex.rtc.internal

import android.media.projection.MediaProjection
import com.calvovex.rtc.bean.PublishOption

// 保存本地流配置
class LocalStreamConfiguration {

    var mediaProjection: MediaProjection? = null

    /**
     * 分辨率
     */
    var resolution: RESOLUTION = RESOLUTION.WH_1280_720

    /**
     * 帧率
     */
    var frame: FRAME_RATE = FRAME_RATE.FPS_30

    /**
     * 主推流的发送模式
     */
    var sendMode: VideoQuality = VideoQuality.AUTO

    // 发布音视频的配置
    var option: PublishOption = PublishOption()
}
