package com.torsazo.ticdevice.model

/**
 * 设备详细信息（各字段可能为空）。
 */
data class DeviceDetail(
    val sn: String?,               // 设备序列号
    val firmwareVersion: String?,  // 固件版本
    val leftEarMac: String?,       // 左耳 MAC 地址
    val rightEarMac: String?,      // 右耳 MAC 地址
    val caseMac: String?,          // 充电盒 MAC 地址
)
