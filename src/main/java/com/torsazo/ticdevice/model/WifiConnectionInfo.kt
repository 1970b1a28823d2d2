package com.torsazo.ticdevice.model

/**
 * WiFi 连接信息
 */
data class WifiConnectionInfo(
    /** 服务器 IP 地址 */
    val serverIp: String,
    /** 服务器端口 */
    val serverPort: String,
    /** 客户端 IP 地址 */
    val clientIp: String,
    /** 客户端端口 */
    val clientPort: String,
    /** WiFi SSID */
    val ssid: String,
    /** WiFi 密码 */
    val password: String
)
