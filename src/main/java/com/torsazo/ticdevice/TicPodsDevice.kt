package com.torsazo.ticdevice

import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.FileUploadResumeState
import com.torsazo.ticdevice.model.OtaCheckResult

/**
 * Pods 设备接口
 * 查询和控制 Pods 设备
 */
interface TicPodsDevice {

    // 基础信息

    /** 设备名称 */
    val deviceName: String

    /** MAC 地址（BLE 协议MAC） */
    val macAddress: String

    /** EDR MAC 地址 */
    val edrAddress: String?

    /** 设备类型 */
    val deviceType: DeviceType

    /** 协议版本 */
    val protocolVersion: Int

    /** RSSI 信号强度（dBm） */
    val rssi: Int

    /** 是否已绑定 */
    val isBound: Boolean

    /** 设备 ID */
    val deviceId: String

    /** 序列号 */
    val serialNumber: String?

    /** 蓝牙软件版本号 */
    val firmwareVersion: String

    /** 是否支持子设备 */
    val hasChildSupport: Boolean

    /** 模组型号 */
    val moduleModel: String?

    /** 是否支持 4G 功能 */
    val has4GSupport: Boolean

    // 连接状态

    /** 是否已连接 */
    val isConnected: Boolean

    /** 左耳是否已连接 */
    val isLeftConnected: Boolean

    /** 右耳是否已连接 */
    val isRightConnected: Boolean

    /** EDR 是否已连接 */
    val isEdrConnected: Boolean

    /** 子设备（盒子）是否已连接 */
    val isChildConnected: Boolean

    // 电池信息

    /** 电量（0-100） */
    val batteryLevel: Int

    /** 左耳电量（0-100） */
    val leftBatteryLevel: Int

    /** 右耳电量（0-100） */
    val rightBatteryLevel: Int

    /** 充电仓电量（0-100） */
    val caseBatteryLevel: Int

    // 耳机 MAC

    /** 左耳 EDR MAC 地址 */
    val leftEarphoneMac: String?

    /** 右耳 EDR MAC 地址 */
    val rightEarphoneMac: String?

    // 固件信息

    /** 硬件版本号 */
    val hardwareVersion: String

    /** 子设备版本号 */
    val childFirmwareVersion: String?

    /** 子设备硬件版本号 */
    val childHardwareVersion: String?

    // 设备控制

    /** 系统重启 */
    fun sysRestart()

    // 固件升级

    /** 检查 Pods 固件升级 */
    fun checkPodsOtaUpdate()

    /** 检查充电仓固件升级 */
    fun checkCaseOtaUpdate()

    /** 检查 4G 模组升级 */
    fun check4GModuleOtaUpdate()

    /** 统一检查 OTA 更新 */
    fun checkOtaUpdate()

    /**
     * 统一启动 OTA
     * @param checkResult checkOtaUpdate() 返回的检查结果
     */
    fun startUnifiedOta(checkResult: OtaCheckResult)

    /**
     * 取消统一 OTA
     */
    fun cancelUnifiedOta()

    /** 启动 Pods 固件升级 */
    fun startPodsOta()

    /** 启动充电仓固件升级 */
    fun startCaseOta()

    /**
     * 启动 4G 模组升级
     * @param otaUrl 升级包下载地址
     */
    fun start4GModuleOta(otaUrl: String)

    /** 停止 4G 模组升级 */
    fun stop4GModuleOta()

    /**
     * 取消子设备固件升级
     */
    fun cancelChildOta()

    /**
     * 取消固件升级
     */
    fun cancelOta()

    // 设备控制与查询

    /** 查版本号 */
    fun queryVersion()

    /** 查详细信息 */
    fun queryDetailInfo()

    /** 查电量 · 非子设备（耳机+仓） */
    fun queryBattery()

    /** 子设备软件版本号 */
    fun queryChildVersion()

    /** 查电量 · 子设备（仓子设备） */
    fun queryChildBattery()

    /** 查网络信息 */
    fun queryNetworkInfo()

    /** 查存储空间信息 */
    fun queryStorage()

    /** 查网络状态 */
    fun queryNetworkState()

    /** 网路服务器状态 */
    fun queryNetworkServerInfo()

    /** 查鉴权序列码 */
    fun queryAuthSN()

    /**
     * 寻耳
     * @param enable 是否启动寻耳
     */
    fun findMe(enable: Boolean)

    /**
     * 设置 Wi-Fi 开关
     * @param on true=开启, false=关闭
     */
    fun switchWifi(on: Boolean)

    /**
     * 格式化存储空间协议
     * @param isChildDevice true=盒子, false=耳机
     */
    fun formatStorage(isChildDevice: Boolean)

    /**
     * 切换麦克风
     * @param mute true=关闭, false=打开
     * @param isChildDevice true=盒子, false=耳机
     */
    fun switchMicMute(mute: Boolean, isChildDevice: Boolean = true)

    /**
     * 切换麦克风，带回调
     * @param mute true=关闭, false=打开
     * @param isChildDevice true=盒子, false=耳机
     * @param timeoutMs 超时时间（毫秒）
     * @param callback 设置结果回调，true=成功, false=失败, null=超时
     */
    fun switchMicMute(mute: Boolean, isChildDevice: Boolean, timeoutMs: Long, callback: (Boolean?) -> Unit)

    /**
     * 切网路服务器状态
     * @param serverType 服务器类型
     */
    fun switchNetworkServer(serverType: Int)

    /**
     * 文件存储:获取文件列表
     */
    fun getFileList()

    /**
     * 文件存储：删除文件
     * @param fileId 文件 ID
     */
    fun deleteFile(fileId: String)

    /**
     * 文件操作：下载文件
     *
     * @param fileId 文件 ID
     * @param useWifi 是否使用 WiFi 传输（默认 false）
     * @param resumeState 文件传输断点续传状态（可选，用于恢复传输）
     */
    fun downloadFile(fileId: String, useWifi: Boolean = false, resumeState: FileUploadResumeState? = null)

    /**
     * 停止下载文件
     */
    fun stopDownloadFile()

    /**
     * 开始录音测试
     */
    fun startRecord()

    /**
     * 结束录音测试
     */
    fun stopRecord()

    // 云对接

    /**
     * 绑定设备信息
     * @param sn 设备序列码
     * @param name 绑定名称
     * @param timeZone 设置时区
     * @param deviceMac 固件mac地址
     */
    fun bindDeviceWithServer(sn: String, name: String, timeZone: Int, deviceMac: String)

    /**
     * 解绑设备信息
     * @param sn 设备序列码
     * @param clearHistory 是否清除历史
     */
    fun unbindDeviceWithServer(sn: String, clearHistory: Boolean)
}
