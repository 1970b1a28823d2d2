package com.torsazo.ticdevice

import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.DeviceDetail
import com.torsazo.ticdevice.model.DisconnectReason
import com.torsazo.ticdevice.model.EdrStatus
import com.torsazo.ticdevice.model.FileUploadResult
import com.torsazo.ticdevice.model.FileUploadResumeState
import com.torsazo.ticdevice.model.MicGainInfo
import com.torsazo.ticdevice.model.Module4GOtaProgress
import com.torsazo.ticdevice.model.NetworkInfo
import com.torsazo.ticdevice.model.NetworkServerInfo
import com.torsazo.ticdevice.model.NetworkState
import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.model.OtaStep
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.StorageInfo
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile
import com.torsazo.ticdevice.model.WifiConnectionInfo
import com.torsazo.ticdevice.model.WifiTransferStatus

/**
 * TIC 设备事件监听器
 *
 * 所有回调均有空的默认实现，按需重写即可。
 */
interface TicPodsEventListener {

    // ==================== 基础连接事件 ====================

    /**
     * 设备基础连接成功
     */
    fun onDeviceConnected(device: TicPodsDevice) {}

    /**
     * 设备断开连接
     */
    fun onDeviceDisconnected(device: TicPodsDevice?, reason: DisconnectReason) {}

    /**
     * 设备就绪（可以开始使用）
     */
    fun onDeviceReady(device: TicPodsDevice) {}

    /**
     * 发现新设备
     */
    fun onDeviceDiscovered(device: TicPodsDevice) {}

    /**
     * 扫描完成
     */
    fun onScanFinished() {}

    /**
     * 发生错误
     */
    fun onError(device: TicPodsDevice?, error: TicDeviceError) {}

    // ==================== 设备状态更新事件 ====================

    /**
     * 配网状态变化
     *
     * @param status 配网状态
     */
    fun onWifiStatusChanged(device: TicPodsDevice, status: WifiTransferStatus) {}

    /**
     * WiFi 连接信息接收
     */
    fun onWifiConnectionInfoReceived(device: TicPodsDevice, info: WifiConnectionInfo) {}

    /**
     * 电池信息更新
     */
    fun onBatteryUpdated(device: TicPodsDevice, info: BatteryInfo) {}

    /**
     * 充电盒充电状态变化
     *
     * @param charging 是否正在充电
     * @param battery 电量
     */
    fun onCaseChargeChanged(device: TicPodsDevice, charging: Boolean, battery: Int) {}

    /**
     * 配对完成
     */
    fun onPairCompleted(device: TicPodsDevice, success: Boolean) {}

    /**
     * 音量变化
     */
    fun onVolumeChanged(device: TicPodsDevice, volume: Int) {}

    /**
     * 播放状态变化
     */
    fun onPlayStateChanged(device: TicPodsDevice, isPlaying: Boolean) {}

    /**
     * 通话状态变化
     */
    fun onCallStateChanged(device: TicPodsDevice, isInCall: Boolean, callNumber: String?) {}

    /**
     * 子设备通话状态变化
     *
     * @param isInCall 是否在通话中
     * @param callNumber 通话号码
     */
    fun onChildCallStateChanged(device: TicPodsDevice, isInCall: Boolean, callNumber: String?) {}

    /**
     * 降噪模式变化
     */
    fun onANCModeChanged(device: TicPodsDevice, mode: Int) {}

    /**
     * EQ 模式变化
     */
    fun onEQModeChanged(device: TicPodsDevice, mode: Int) {}

    /**
     * 录音状态变化
     */
    fun onRecordStateChanged(device: TicPodsDevice?, info: RecordInfo) {}

    /**
     * 录音模式回调
     */
    fun onRecordModeReceived(device: TicPodsDevice, mode: Int) {}

    /**
     * AI 模式切换结果
     */
    fun onAIModeChanged(device: TicPodsDevice, success: Boolean) {}

    /**
     * 按键功能变更
     *
     * @param left 左耳机按键功能
     * @param right 右耳机按键功能
     */
    fun onButtonFunctionChanged(device: TicPodsDevice, left: Int, right: Int) {}

    /**
     * 基础版本信息接收完成
     */
    fun onVersionReceived(device: TicPodsDevice) {}

    /**
     * 长按事件
     */
    fun onKeypressLong(device: TicPodsDevice) {}

    /**
     * 自定义命令返回
     *
     * @param command 命令
     * @param value 返回值
     * @param isChild 是否为子设备返回
     */
    fun onCustomCommandReceived(device: TicPodsDevice, command: String, value: String?, isChild: Boolean = false) {}

    // ==================== 单一设备事件 ====================

    /**
     * 名称接收完成
     *
     * @param name 蓝牙名称
     */
    fun onBluetoothNameReceived(device: TicPodsDevice, name: String?) {}

    /**
     * BLE名称接收完成
     */
    fun onBleNameReceived(device: TicPodsDevice, name: String?) {}

    /**
     * 认证 SN 接收完成
     */
    fun onAuthSNReceived(device: TicPodsDevice, authSN: String?, labelSN: String?, bleMac: String?, wifiMac: String?) {}

    /**
     * 麦克风静音响应
     *
     * @param muted 是否静音
     * @param isChild 是否为子设备响应
     */
    fun onMicMuteResult(device: TicPodsDevice, muted: Boolean, isChild: Boolean) {}

    /**
     * 麦克风增益接收
     */
    fun onMicGainReceived(device: TicPodsDevice, info: MicGainInfo) {}

    /**
     * EDR 麦克风开关结果
     */
    fun onEdrMicResult(device: TicPodsDevice, enable: Boolean) {}

    /**
     * EDR 状态接收
     */
    fun onEdrStatusReceived(device: TicPodsDevice, status: EdrStatus) {}

    /**
     * 查找耳机开关回调
     */
    fun onFindMeResult(device: TicPodsDevice, enable: Boolean) {}

    /**
     * 固件重启响应
     *
     * @param value 重启结果
     */
    fun onSysRestartResult(device: TicPodsDevice, value: String?) {}

    // ==================== 时间同步回调 ====================

    /**
     * 时间同步完成
     */
    fun onSyncTimeCompleted(device: TicPodsDevice, success: Boolean) {}

    // ==================== 子设备事件 ====================

    /**
     * 子设备配对完成
     */
    fun onSubDevicePaired(device: TicPodsDevice, success: Boolean) {}

    /**
     * 子设备解绑完成
     */
    fun onSubDeviceUnpaired(device: TicPodsDevice, success: Boolean) {}

    // ==================== 存储事件 ====================

    /**
     * 设备详细信息回调
     */
    fun onDetailInfoReceived(device: TicPodsDevice, detail: DeviceDetail) {}

    /**
     * 设备文件列表回调
     */
    fun onFileListReceived(device: TicPodsDevice, files: List<TicFile>) {}

    /**
     * 文件数据流回调
     */
    fun onFileStreamData(device: TicPodsDevice, fileId: String, data: ByteArray) {}

    /**
     * 文件传输结果回调
     *
     * @param result 传输结果
     */
    fun onFileTransferResult(device: TicPodsDevice, result: Int) {}

    /**
     * 设备端文件删除结果回调
     */
    fun onDeviceFileDeleted(device: TicPodsDevice, success: Boolean, fileSn: Int, fileName: String?) {}

    // ========== 上传完成回调（含OSS信息） ==========

    /**
     * 文件上传到OSS完成回调
     *
     * @param result OSS 上传结果信息，详见 [FileUploadResult]
     */
    fun onFileUploadToOssCompleted(device: TicPodsDevice, result: FileUploadResult) {}

    /**
     * 文件删除结果回调
     *
     * @param createTime 文件创建时间
     */
    fun onFileDeleteCompleted(device: TicPodsDevice, fileId: String, success: Boolean, createTime: Long = 0) {}

    /**
     * 格式化存储结果回调
     */
    fun onFormatStorageCompleted(device: TicPodsDevice, success: Boolean, freeSpace: Long, totalSpace: Long) {}

    /**
     * 恢复出厂设置结果回调
     */
    fun onFactoryResetCompleted(device: TicPodsDevice, success: Boolean) {}

    /**
     * 音频数据回调
     */
    fun onAudioDataReceived(
        device: TicPodsDevice,
        data: ByteArray,
        frameSize: Int,
        totalSize: Int,
        sampleRate: Int = 16000,
        channels: Int = 1,
        isChild: Boolean = false
    ) {}

    // ==================== 子设备回调 ====================

    /**
     * 子设备连接状态变化
     *
     * @param isConnected 是否已连接
     * @param isTWSConnected TWS 是否已连接
     * @param role 角色
     * @param deviceColor 设备颜色
     */
    fun onChildConnectionChanged(
        device: TicPodsDevice,
        isConnected: Boolean,
        isTWSConnected: Boolean = false,
        role: String? = null,
        deviceColor: Int = 0
    ) {}

    /**
     * 子设备版本信息接收
     */
    fun onChildVersionReceived(device: TicPodsDevice, softwareVersion: String?, hardwareVersion: String?) {}

    /**
     * 子设备认证 SN 接收
     */
    fun onChildAuthSNReceived(device: TicPodsDevice, authSN: String?, labelSN: String?, bleMac: String?, wifiMac: String?) {}

    /**
     * 子设备 BLE 名称接收
     */
    fun onChildBleNameReceived(device: TicPodsDevice, name: String?) {}

    /**
     * 子设备蓝牙名称接收
     */
    fun onChildBluetoothNameReceived(device: TicPodsDevice, name: String?) {}

    /**
     * 子设备电量接收
     */
    fun onChildBatteryReceived(device: TicPodsDevice, leftLevel: Int, rightLevel: Int) {}

    /**
     * 子设备 EDR 状态接收
     */
    fun onChildEdrReceived(device: TicPodsDevice, status: EdrStatus) {}

    /**
     * 子设备存储信息接收
     */
    fun onChildStorageReceived(device: TicPodsDevice, info: StorageInfo) {}

    /**
     * 子设备麦克风增益接收
     */
    fun onChildMicGainReceived(device: TicPodsDevice, info: MicGainInfo) {}

    /**
     * Off-time value reported by the child device. It arrives through its own method rather than
     * through an isChild flag, so a listener needs this override as well as onOffTimeReceived to
     * see both devices. The default body is empty, so the event is silently dropped unless
     * overridden.
     */
    fun onChildOffTimeReceived(device: TicPodsDevice, success: Boolean, minutes: Int) {}

    /**
     * 子设备OTA升级完成
     */
    fun onChildOtaCompleted(device: TicPodsDevice, success: Boolean) {}

    /**
     * Factory reset result for the child device. It has the same parameters as
     * onFactoryResetCompleted, so a handler shared by both cannot tell which device reset from the
     * arguments alone. Only the method that was called identifies the device.
     */
    fun onChildFactoryResetCompleted(device: TicPodsDevice, success: Boolean) {}

    /**
     * Format result for the child device, with the same shape as onFormatStorageCompleted.
     * freeSpace and totalSpace are passed in together with success, so a handler should check
     * success before trusting the sizes.
     */
    fun onChildFormatStorageCompleted(device: TicPodsDevice, success: Boolean, freeSpace: Long, totalSpace: Long) {}

    /**
     * 子设备OTA升级进度
     */
    fun onChildOtaProgress(device: TicPodsDevice, progress: Float) {}

    /**
     * Off-time value reported by the main device, the counterpart of onChildOffTimeReceived. Both
     * methods carry the same success flag and minutes value. A handler that routes both to one
     * place must keep the device side itself.
     */
    fun onOffTimeReceived(device: TicPodsDevice, success: Boolean, minutes: Int) {}

    /**
     * Storage info for the main device. The same StorageInfo type is delivered for the child
     * through onChildStorageReceived. Code that caches storage per device should therefore key on
     * which method fired, not on the info object.
     */
    fun onStorageInfoReceived(device: TicPodsDevice, info: StorageInfo) {}

    // ==================== OTA 升级事件 ====================

    /**
     * OTA进度回调
     */
    fun onOtaProgress(device: TicPodsDevice?, progress: Float) {}

    /**
     * OTA检查结果回调
     */
    fun onOtaCheckResult(device: TicPodsDevice, result: OtaCheckResult) {}

    /**
     * OTA完成回调
     */
    fun onOtaCompleted(device: TicPodsDevice, success: Boolean, errorMessage: String? = null) {}

    /**
     * 4G 模块 OTA 进度回调
     *
     * @param progress 进度信息
     */
    fun on4GOtaProgress(device: TicPodsDevice, progress: Module4GOtaProgress) {}

    /**
     * 4G 模块 OTA 完成回调
     *
     * @param success 是否成功
     */
    fun on4GOtaCompleted(device: TicPodsDevice, success: Boolean) {}

    // ==================== 统一 OTA 升级事件 ====================

    /**
     * 统一 OTA 进度回调
     *
     * @param step 当前升级步骤
     * @param progress 步骤进度
     */
    fun onUnifiedOtaProgress(device: TicPodsDevice, step: OtaStep, progress: Float) {}

    /**
     * 统一 OTA 步骤变化回调
     *
     * @param step 当前升级步骤
     * @param stepIndex 当前步骤索引
     * @param totalSteps 总步骤数
     */
    fun onUnifiedOtaStepChanged(device: TicPodsDevice, step: OtaStep, stepIndex: Int, totalSteps: Int) {}

    /**
     * 统一 OTA 完成回调
     *
     * @param success 是否成功
     * @param failedStep 失败的步骤
     */
    fun onUnifiedOtaCompleted(device: TicPodsDevice, success: Boolean, failedStep: OtaStep? = null) {}

    // ==================== 网络类型回调 ====================

    fun onNetworkInfoReceived(device: TicPodsDevice, info: NetworkInfo) {}

    /**
     * 网络状态接收完成
     */
    fun onNetworkStateReceived(device: TicPodsDevice, state: NetworkState) {}

    /**
     * 网络切换完成回调
     *
     * @param success 是否成功
     */
    fun onNetworkSwitchCompleted(device: TicPodsDevice, success: Boolean) {}

    /**
     * Server info reported by the device. The result of a server switch comes separately through
     * onNetworkServerSwitchCompleted, which carries only a success flag. Listeners that need the
     * details after a switch have to take them from this callback.
     */
    fun onNetworkServerInfoReceived(device: TicPodsDevice, info: NetworkServerInfo) {}

    /**
     * 网络服务器切换完成回调
     *
     * @param success 是否成功
     */
    fun onNetworkServerSwitchCompleted(device: TicPodsDevice, success: Boolean) {}

    /**
     * 绑定服务器结果
     *
     * @param success 是否成功
     * @param data 返回数据
     * @param errorMessage 错误消息
     */
    fun onBindWithServerCompleted(device: TicPodsDevice, success: Boolean, data: Map<String, Any?>?, errorMessage: String?) {}

    /**
     * 解绑服务器结果
     *
     * @param success 是否成功
     * @param errorMessage 错误消息
     */
    fun onUnbindWithServerCompleted(device: TicPodsDevice, success: Boolean, errorMessage: String?) {}

    /**
     * 文件上传进度
     */
    fun onFileUploadProgress(device: TicPodsDevice, fileId: String, progress: Float, stage: String) {}

    /**
     * 文件下载进度回调
     *
     * @param fileId 文件标识
     * @param progress 进度
     * @param createTime 文件创建时间
     */
    fun onFileDownloadProgress(device: TicPodsDevice?, fileId: String, progress: Float, createTime: Long = 0) {}

    /**
     * 文件下载完成回调
     *
     * @param localPath 本地保存路径
     */
    fun onFileDownloadCompleted(device: TicPodsDevice, fileId: String, localPath: String, createTime: Long = 0) {}

    // ==================== 断点上传事件 ====================

    /**
     * 断点续传状态变更通知
     *
     * @param fileId 文件标识
     * @param state 断点记录详情
     */
    fun onFileUploadStateChanged(device: TicPodsDevice, fileId: String, state: FileUploadResumeState) {}

}
