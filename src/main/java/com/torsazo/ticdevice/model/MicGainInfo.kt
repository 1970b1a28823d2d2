/*
 * Immutable value holding a mode and two integer gains, compared field by field.
 */
package com.torsazo.ticdevice.model

data class MicGainInfo(
    val mode: Int,
    val mic1Gain: Int,
    val mic2Gain: Int
)
