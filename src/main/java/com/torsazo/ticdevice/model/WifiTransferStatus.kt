package com.torsazo.ticdevice.model

/**
 * WiFi 传输状态
 */
enum class WifiTransferStatus {
    /** 正在开启 */
    OPENING,
    /** 正在连接 */
    CONNECTING,
    /** 已连接 */
    CONNECTED,
    /** 已停止 */
    STOPPED,
    /** 失败 */
    FAILED,
    /** 已关闭 */
    CLOSED
}
