/*
 * Creates one EglBase on first use and returns that instance to every caller.
 */
package com.calvovex.rtc.util

import org.webrtc.EglBase

/**
 * 进程内共用的 EglBase
 */
object EglBaseProvider {
    private val sharedEglBase: EglBase by lazy { EglBase.create() }

    fun getEglBase(): EglBase = sharedEglBase
}
