/*
 * One shared PublishOptions with builder defaults, built on first access.
 */
package com.calvovex.rtc.internal

import com.calvovex.owt.base.PublishOptions

// 发布本地流的内部配置
object LocalStreamInternalConfig {
    val pubLocalOption: PublishOptions = PublishOptions.builder().build()
}
