package com.torsazo.ticdevice.model

/**
 * 经典蓝牙连接状态。
 */
data class EdrStatus(
    /** 是否已连接。 */
    val isConnected: Boolean,
    /** 经典蓝牙 MAC 地址。 */
    val btMac: String?,
    /** 经典蓝牙设备名称。 */
    val btName: String?,
)
