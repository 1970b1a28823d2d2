package com.torsazo.ticdevice.model

/**
 * 错误码枚举。
 */
enum class ErrorCode(val value: Int) {
    /** 未知错误。 */
    UNKNOWN(0),

    // =============================
    // 1xxx - 环境/权限相关错误
    // =============================

    /** 蓝牙未开启。 */
    BLUETOOTH_DISABLED(1001),

    /** 蓝牙权限被拒绝。 */
    BLUETOOTH_PERMISSION_DENIED(1002),

    /** 定位权限被拒绝。 */
    LOCATION_PERMISSION_DENIED(1003),

    // =============================
    // 2xxx - 设备连接相关错误
    // =============================

    /** 扫描设备失败。 */
    SCAN_FAILED(2001),

    /** 连接设备失败。 */
    CONNECTION_FAILED(2002),

    /** 连接超时。 */
    CONNECTION_TIMEOUT(2003),

    /** 设备未连接。 */
    DEVICE_NOT_CONNECTED(2004),

    /** 设备已断开。 */
    DEVICE_DISCONNECTED(2005),

    /** 服务发现失败。 */
    SERVICE_DISCOVERY_FAILED(2006),

    // =============================
    // 3xxx - BLE 通信相关错误
    // =============================

    /** 写特征失败。 */
    WRITE_CHARACTERISTIC_FAILED(3001),

    /** 读特征失败。 */
    READ_CHARACTERISTIC_FAILED(3002),

    // =============================
    // 4xxx - 录音相关错误
    // =============================

    /** 启动录音失败。 */
    RECORD_START_FAILED(4001),

    /** 停止录音失败。 */
    RECORD_STOP_FAILED(4002),

    /** 设备正在录音（忙）。 */
    DEVICE_RECORDING(4003),

    // =============================
    // 5xxx - 文件传输相关错误
    // =============================

    /** 文件未找到。 */
    FILE_NOT_FOUND(5001),

    /** 文件下载失败。 */
    FILE_DOWNLOAD_FAILED(5002),
    STORAGE_INSUFFICIENT(5003),

    // =============================
    // 6xxx - OTA 相关错误
    // =============================

    /** OTA 升级失败。 */
    OTA_FAILED(6001),
    OTA_INVALID_FIRMWARE(6002),
    OTA_CANCELLED(6003),

    // =============================
    // 7xxx - WiFi开启流程错误
    // =============================
    WIFI_CONFIG_FAILED(7001),
    WIFI_OPEN_FAILED(7002),

    // =============================
    // 8xxx - 操作超时错误
    // =============================
    /** 操作超时。 */
    OPERATION_TIMEOUT(8001),

    // =============================
    // 9xxx - SDK/参数相关错误
    // =============================

    /** SDK 未初始化。 */
    SDK_NOT_INITIALIZED(9001),

    /** 认证失败。 */
    AUTH_FAILED(9002),

    /** 无效参数。 */
    INVALID_PARAMETER(9003),

    /** 功能未实现。*/
    NOT_IMPLEMENTED(9004),
    DELETE_FAILED(9005),
    /**
     * Entries below are grouped by value, not position: 4004 belongs to recording, 2007 to 2009 to
     * connection, 5004 to 5007 to file transfer.
     */
    RECORD_FAILED(4004),

    /** 设备未找到。 */
    DEVICE_NOT_FOUND(2007),

    /** 服务未找到。 */
    SERVICE_NOT_FOUND(2008),

    /** 特征未找到。 */
    CHARACTERISTIC_NOT_FOUND(2009),
    BLE_ERROR(3003),
    COMMAND_FAILED(3004),
    /**
     * 9005 is also DELETE_FAILED's value, so fromValue(9005) returns DELETE_FAILED, the earlier
     * declaration.
     */
    FEATURE_NOT_SUPPORTED(9005),
    NETWORK_ERROR(9006),
    FILE_DOWNLOAD_TIMEOUT(5004),
    FILE_NOT_EXIST(5005),
    FILE_TRANSFER_CANCELLED(5006),
    FILE_LIST_ERROR(5007),

    /** 需要 VIP 开通。*/
    VIP_REQUIRED(10001);

    companion object {
        /**
         * 根据数值代码获取错误码枚举。
         *
         * @param value 错误码数值
         * @return 对应的错误码枚举，未找到则返回 UNKNOWN
         */
        fun fromValue(value: Int): ErrorCode {
            // A linear scan in declaration order; any value not listed, such as -1, maps to
            // UNKNOWN (0), never null.
            return entries.find { it.value == value } ?: UNKNOWN
        }
    }
}
