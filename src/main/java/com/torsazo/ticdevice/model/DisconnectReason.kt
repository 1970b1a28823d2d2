package com.torsazo.ticdevice.model

/**
 * 设备断开原因。
 */
enum class DisconnectReason {
    /** 用户主动断开。 */
    USER_REQUESTED,

    /** 设备超出通信范围。 */
    OUT_OF_RANGE,

    /** 连接超时。 */
    TIMEOUT,

    /** 设备电量耗尽或关机。 */
    DEVICE_POWERED_OFF,

    /** 设备被其他手机连接。 */
    CONNECTED_BY_OTHER,

    /** 蓝牙未开启。 */
    BLUETOOTH_DISABLED,

    /** 未知原因。 */
    UNKNOWN,
}
