/*
 * Runs the log-path setup at most once per process: init is synchronized against concurrent first
 * calls, and the volatile flag lets isInitialized read it without locking.
 */
package com.calvovex.rtm.internal

import android.content.Context
import com.calvovex.rtm.base.LogUtil

/**
 * IM SDK 的初始化状态
 */
object IMSdkHelper {
    @Volatile
    private var initialized = false

    @Synchronized
    fun init(context: Context) {
        if (initialized) {
            return
        }
        LogUtil.initLogPath(context)
        initialized = true
    }

    fun isInitialized(): Boolean = initialized
}
