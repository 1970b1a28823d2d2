/*
 * Holds a device error's code, message and optional cause; toString leaves out the cause.
 */
package com.torsazo.ticdevice.model

/**
 * 设备错误信息
 */
data class TicDeviceError(
    val code: ErrorCode,
    val message: String,
    val cause: Throwable? = null
) {
    override fun toString(): String {
        return "TicDeviceError(code=${code.name}, message=$message)"
    }
}
