/*
 * Filters log calls by an enabled switch and a minimum level, then hands each passing message to
 * either a caller-set customLogger or android.util.Log. The five public methods only fix the level
 * and default the tag. They all share the mutable level, enabled and customLogger fields on this
 * singleton.
 */
package com.torsazo.ticdevice.util

import android.util.Log

/**
 * Logging utilities for the TicDevice library
 */
object TicLogger {
    private const val TAG = "TicDevice"
    
    enum class Level(val priority: Int) {
        VERBOSE(2),
        DEBUG(3),
        INFO(4),
        WARN(5),
        ERROR(6),
        /**
         * NONE's priority is above every other level, so setting level to NONE drops all messages.
         */
        NONE(Int.MAX_VALUE)
    }
    
    var level: Level = Level.DEBUG
    var enabled: Boolean = true
    var customLogger: ((Level, String, String, Throwable?) -> Unit)? = null
    
    fun v(message: String, tag: String = TAG) {
        log(Level.VERBOSE, tag, message, null)
    }
    
    fun d(message: String, tag: String = TAG) {
        log(Level.DEBUG, tag, message, null)
    }
    
    fun i(message: String, tag: String = TAG) {
        log(Level.INFO, tag, message, null)
    }
    
    fun w(message: String, tag: String = TAG, throwable: Throwable? = null) {
        log(Level.WARN, tag, message, throwable)
    }
    
    fun e(message: String, tag: String = TAG, throwable: Throwable? = null) {
        log(Level.ERROR, tag, message, throwable)
    }

    
    private fun log(logLevel: Level, tag: String, message: String, throwable: Throwable?) {
        if (!enabled || logLevel.priority < level.priority) {
            return
        }
        
        // When customLogger is set, invoke returns Unit rather than null, so the android.util.Log
        // branch runs only when customLogger is null.
        customLogger?.invoke(logLevel, tag, message, throwable) ?: run {
            when (logLevel) {
                Level.VERBOSE -> Log.v(tag, message)
                Level.DEBUG -> Log.d(tag, message)
                Level.INFO -> Log.i(tag, message)
                Level.WARN -> if (throwable != null) Log.w(tag, message, throwable) else Log.w(tag, message)
                Level.ERROR -> if (throwable != null) Log.e(tag, message, throwable) else Log.e(tag, message)
                Level.NONE -> { /* No-op */ }
            }
        }
    }
}
