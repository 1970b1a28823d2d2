/*
 * Enumerates the states a recording can report, including UNKNOWN.
 */
package com.torsazo.ticdevice.model

/**
 * 录音状态
 */
enum class RecordState {
    IDLE,
    RECORDING,
    PAUSED,
    STOPPED,
    UNKNOWN
}
