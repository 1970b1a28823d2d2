/*
 * Bridges a BLE manager to the Tic device model. Scan and connection events create and update one
 * TicPodsDeviceImpl per MAC. Commands go out as a key, a value and a child flag, and replies are
 * parsed in dispatchCommand on the main thread. When a token is set, a stopped recording is pulled
 * into a local file, uploaded to OSS in chunks, registered with the server, and retried up to
 * three times. OTA runs per part, or as a unified sequence whose position lives in the unified
 * fields and moves on with each OTA completion event.
 */
package com.torsazo.ticdevice.adapter

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.nveasy.ble.NvEasyBleManager
import com.nveasy.ble.callback.NvEasyBleCallback
import com.nveasy.ble.data.NvEasyBleDevice
import com.torsazo.ticdevice.TicDevice
import com.torsazo.ticdevice.TicPodsDevice
import com.torsazo.ticdevice.TicPodsEventListener
import com.torsazo.ticdevice.callback.PodsConnectionCallback
import com.torsazo.ticdevice.device.TicPodsDeviceImpl
import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.DeviceDetail
import com.torsazo.ticdevice.model.DisconnectReason
import com.torsazo.ticdevice.model.EdrStatus
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.FileUploadResult
import com.torsazo.ticdevice.model.FileUploadResumeState
import com.torsazo.ticdevice.model.MicGainInfo
import com.torsazo.ticdevice.model.Module4GOtaProgress
import com.torsazo.ticdevice.model.NetworkInfo
import com.torsazo.ticdevice.model.NetworkServerInfo
import com.torsazo.ticdevice.model.NetworkState
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.model.OtaStep
import com.torsazo.ticdevice.model.OtaUpdateInfo
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.RecordState
import com.torsazo.ticdevice.model.StorageInfo
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.WifiTransferStatus
import com.torsazo.ticdevice.network.TicDeviceApi
import com.torsazo.ticdevice.network.TicOtaApi
import com.torsazo.ticdevice.util.TicLogger
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Pods 适配器：通过 NvEasy BLE SDK 扫描、连接耳机，下发设备命令，
 * 记录文件传输状态，并把收到的录音交给云端上传。
 *
 * 设备应答和事件统一经主线程 [handler] 分发给 [eventListener]。
 */
class TicPodsAdapter(private val application: Application) {

    companion object {
        /**
         * Counts retries after the first attempt, so one file gets at most four upload attempts,
         * each starting again from a fresh OSS config.
         */
        private const val MAX_OSS_RETRY = 3
        private const val OSS_RETRY_DELAY_MS = 3000L
        /**
         * Wait after closeWifi before CLOSED is reported and the queued uploads start.
         */
        private const val WIFI_CLOSE_SETTLE_MS = 500L
    }

    /** WiFi 传输完成、等 WiFi 断开后再上传的文件 */
    data class PendingOssUpload(val sn: Int, val localPath: String, val size: Int)

    /**
     * Bound to the main looper, so every posted block here, including dispatchCommand and the
     * unified OTA steps it triggers, runs on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    internal var eventListener: TicPodsEventListener? = null
    internal val nvEasyManager: NvEasyBleManager = NvEasyBleManager.getInstance()

    /**
     * Set to true only by init and never reset in this class.
     */
    @Volatile
    var isReady = false
        private set

    private var internalScanCallback: TicPodsInternalScanCallback? = null
    /**
     * Invoked directly from the BLE scan-finished callback, not through handler.
     */
    private var onScanRoundFinished: (() -> Unit)? = null

    // 设备（按 BLE MAC）
    private val devices = ConcurrentHashMap<String, TicPodsDeviceImpl>()
    /**
     * Raw BLE handle per MAC. Every command, file and OTA call looks the MAC up here, so a MAC
     * never seen in a scan turns those calls into no-ops.
     */
    private val nvDevices = ConcurrentHashMap<String, NvEasyBleDevice>()
    /**
     * One callback per MAC. It is kept after onConnected so onDisconnected can reach it, and
     * removed on a failed connect or a disconnect.
     */
    private val connectionCallbacks = ConcurrentHashMap<String, PodsConnectionCallback>()
    /**
     * Read by currentTicDevice, so upload, stream and WiFi events posted while no device is
     * connected are dropped.
     */
    @Volatile
    private var connectedMac: String? = null

    // 文件传输（按文件序号）
    internal val fileNameMap = ConcurrentHashMap<Int, String>()
    /**
     * The name, start time and mode maps are not touched by closeFile, so registerAudioOnServer
     * can still read them after the transfer ends.
     */
    internal val fileSizeMap = ConcurrentHashMap<Int, Long>()
    internal val fileStartTimeMap = ConcurrentHashMap<Int, Long>()
    internal val fileModeMap = ConcurrentHashMap<Int, Int>()
    /**
     * Its keys double as the set of transfers in flight: disconnect and stopDownloadFile walk them
     * to close every open file.
     */
    internal val activeFileStreams = ConcurrentHashMap<Int, FileOutputStream>()
    private val activeFilePaths = ConcurrentHashMap<Int, String>()
    internal val receivedBytes = ConcurrentHashMap<Int, Int>()
    internal val lastProgressPercent = ConcurrentHashMap<Int, Int>()
    internal var pendingWifiTimeoutRunnable: Runnable? = null
    /**
     * True from a switchWifi(off) call until the settle delay fires.
     */
    @Volatile
    internal var intentionalWifiDisconnect = false
    @Volatile
    internal var lastWifiStatus: WifiTransferStatus? = null
    internal val wifiTransferSns: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /**
     * Filled by onRecordState for automatic transfers; stopDownloadFile removes its entries along
     * with wifiTransferSns.
     */
    internal val pendingTransferSns: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    internal val pendingOssUploads = CopyOnWriteArrayList<PendingOssUpload>()
    /**
     * Local path per file while its OSS upload runs. It is removed when the success event is
     * posted or when retries run out.
     */
    private val uploadPaths = ConcurrentHashMap<Int, String>()

    // 绑定与统一 OTA
    private var pendingBleBind: ((Boolean, Boolean) -> Unit)? = null
    private var unifiedMac: String? = null
    private var unifiedResult: OtaCheckResult? = null
    private var unifiedSteps: List<OtaStep> = emptyList()
    /**
     * -1 means no step has started. unifiedStep is null both before the first step and past the
     * last, which is how runNextUnifiedStep detects the end.
     */
    private var unifiedIndex = -1
    private val unifiedStep: OtaStep? get() = unifiedSteps.getOrNull(unifiedIndex)

    fun init() {
        // Must run before startScan, or scan, connection and file results never reach this
        // adapter.
        nvEasyManager.setCallback(bleCallback)
        nvEasyManager.setFilesCallback(FilesCallback(this))
        isReady = true
    }

    fun setEventListener(listener: TicPodsEventListener?) {
        eventListener = listener
    }

    fun setOnScanRoundFinished(callback: () -> Unit) {
        onScanRoundFinished = callback
    }

    fun getInternalScanCallback(): TicPodsInternalScanCallback? = internalScanCallback

    fun setInternalScanCallback(callback: TicPodsInternalScanCallback?) {
        internalScanCallback = callback
    }

    fun startScan() = nvEasyManager.startScan()

    fun stopScan() = nvEasyManager.stopScan()

    /**
     * Only MACs seen in a scan can connect. An unknown one fails at once on the caller's thread,
     * and a second connect to the same MAC replaces the earlier callback.
     */
    fun connect(device: TicPodsDevice, callback: PodsConnectionCallback) {
        val nv = nvDevices[device.macAddress]
        if (nv == null) {
            callback.onError(TicDeviceError(ErrorCode.DEVICE_NOT_FOUND, "未发现设备 ${device.macAddress}"))
            return
        }
        connectionCallbacks[device.macAddress] = callback
        nvEasyManager.connect(nv)
    }

    fun disconnect(device: TicPodsDevice) {
        nvDevices[device.macAddress]?.let { nvEasyManager.disconnect(it) }
    }

    internal fun currentTicDevice(): TicPodsDeviceImpl? = connectedMac?.let { devices[it] }

    /**
     * Queries rely on the default "?" value and setters pass their own. child sends through the
     * same BLE handle with the child flag set. Unknown MACs are logged and dropped.
     */
    private fun send(mac: String, key: String, value: String = "?", child: Boolean = false) {
        val nv = nvDevices[mac]
        if (nv == null) {
            TicLogger.w("命令 $key 未发送：未知设备 $mac")
            return
        }
        nvEasyManager.sendCommand(nv, key, value, child)
    }

    private fun flag(on: Boolean) = if (on) "1" else "0"

    // ==================== SDK 回调 ====================

    private val bleCallback = object : NvEasyBleCallback {
        override fun onScanResult(device: NvEasyBleDevice) {
            // getOrPut keeps the same TicPodsDeviceImpl across scan rounds, so versions and levels
            // already read survive a rescan; only rssi is refreshed.
            nvDevices[device.mac] = device
            val ticDevice = devices.getOrPut(device.mac) { TicPodsDeviceImpl(application, this@TicPodsAdapter, device) }
            ticDevice.rssi = device.rssi
            handler.post {
                eventListener?.onDeviceDiscovered(ticDevice)
                internalScanCallback?.onDeviceDiscovered(ticDevice)
            }
        }

        override fun onScanFinished() {
            onScanRoundFinished?.invoke()
        }

        override fun onConnected(device: NvEasyBleDevice) {
            // Events for devices never seen in a scan are ignored. The connection callback runs
            // directly, while the listener call is posted.
            val ticDevice = devices[device.mac] ?: return
            ticDevice.isConnected = true
            connectedMac = device.mac
            connectionCallbacks[device.mac]?.onConnected(ticDevice)
            handler.post { eventListener?.onDeviceConnected(ticDevice) }
        }

        override fun onReady(device: NvEasyBleDevice) {
            val ticDevice = devices[device.mac] ?: return
            // 就绪后先查版本，OTA 检查依赖这些版本号
            queryVersion(device.mac)
            // The child version is only asked for when the device reports child support.
            if (ticDevice.hasChildSupport) queryChildVersion(device.mac)
            handler.post { eventListener?.onDeviceReady(ticDevice) }
        }

        override fun onConnectFailed(device: NvEasyBleDevice, reason: String) {
            // remove makes a failed attempt's callback fire once and keeps it from being reused by
            // the next connect.
            connectionCallbacks.remove(device.mac)
                ?.onError(TicDeviceError(ErrorCode.CONNECTION_FAILED, "连接失败: $reason"))
        }

        override fun onDisconnected(device: NvEasyBleDevice, reason: Int) {
            val ticDevice = devices[device.mac] ?: return
            ticDevice.isConnected = false
            // Cleared only when it matches, so a late disconnect of another device leaves the
            // current one in place.
            if (connectedMac == device.mac) connectedMac = null
            // Streams are keyed only by file sn, so every open file is closed, whichever device it
            // came from. The partial files stay on disk, unlike in stopDownloadFile.
            activeFileStreams.keys.forEach { closeFile(it) }
            val disconnectReason = when (reason) {
                // Any reason code other than these two maps to UNKNOWN.
                NvEasyBleManager.DISCONNECT_LOCAL -> DisconnectReason.USER_REQUESTED
                NvEasyBleManager.DISCONNECT_REMOTE -> DisconnectReason.DEVICE_POWERED_OFF
                else -> DisconnectReason.UNKNOWN
            }
            connectionCallbacks.remove(device.mac)?.onDisconnected(ticDevice)
            handler.post {
                eventListener?.onDeviceDisconnected(ticDevice, disconnectReason)
                internalScanCallback?.onDeviceDisconnected(ticDevice, disconnectReason)
            }
        }

        override fun onCommand(device: NvEasyBleDevice, key: String, value: String, child: Boolean) {
            val ticDevice = devices[device.mac] ?: return
            // Posting keeps the parsing, the device field writes and the listener calls on the
            // main thread, in arrival order.
            handler.post { dispatchCommand(ticDevice, key, value, child) }
        }

        override fun onBound(device: NvEasyBleDevice, success: Boolean, bound: Boolean) {
            // The bound flag comes from the BLE device state, not from the bound parameter.
            devices[device.mac]?.isBound = device.hasState(NvEasyBleManager.STATE_BOUND)
            val callback = pendingBleBind
            // Cleared before invoking, so the callback runs once and may itself start another
            // bind.
            pendingBleBind = null
            callback?.invoke(success, bound)
        }

        override fun onOtaProgress(device: NvEasyBleDevice, child: Boolean, percent: Int) {
            val ticDevice = devices[device.mac] ?: return
            // For example, percent 45 becomes 0.45. During a unified OTA the unified event wins
            // over the child and main events.
            val progress = percent / 100f
            handler.post {
                val step = unifiedStep
                when {
                    step != null -> eventListener?.onUnifiedOtaProgress(ticDevice, step, progress)
                    child -> eventListener?.onChildOtaProgress(ticDevice, progress)
                    else -> eventListener?.onOtaProgress(ticDevice, progress)
                }
            }
        }

        override fun onOtaFinished(device: NvEasyBleDevice, child: Boolean, success: Boolean, message: String?) {
            val ticDevice = devices[device.mac] ?: return
            handler.post {
                when {
                    // While a unified OTA runs, neither onOtaCompleted nor onChildOtaCompleted
                    // fires; success moves to the next step, and failure ends the whole sequence.
                    unifiedStep != null -> if (success) runNextUnifiedStep() else finishUnifiedOta(false)
                    child -> eventListener?.onChildOtaCompleted(ticDevice, success)
                    else -> eventListener?.onOtaCompleted(ticDevice, success, message)
                }
            }
        }
    }

    /** 把设备应答（键 + 逗号分隔的值）转成监听器事件 */
    private fun dispatchCommand(device: TicPodsDeviceImpl, key: String, value: String, isChild: Boolean) {
        val fields = value.split(",")
        // For value "80,,x": intAt(0)=80, while intAt(1), intAt(2) and intAt(5) are 0, and
        // stringAt(1) is null. An empty value splits into one empty field.
        fun intAt(i: Int) = fields.getOrNull(i)?.toIntOrNull() ?: 0
        fun longAt(i: Int) = fields.getOrNull(i)?.toLongOrNull() ?: 0L
        fun stringAt(i: Int) = fields.getOrNull(i)?.takeIf { it.isNotEmpty() }
        // Exact match only: "1" is true, while "1,0" and "01" are false.
        val ok = value == "1"
        val listener = eventListener
        when (key) {
            "battery" -> if (isChild) {
                listener?.onChildBatteryReceived(device, intAt(0), intAt(1))
            } else {
                // The three fields go positionally into BatteryInfo, and the device fields are
                // copied from it before the listener runs.
                val info = BatteryInfo(intAt(0), intAt(1), intAt(2))
                device.leftBatteryLevel = info.leftLevel
                device.rightBatteryLevel = info.rightLevel
                device.caseBatteryLevel = info.caseLevel
                device.batteryLevel = info.mainLevel
                listener?.onBatteryUpdated(device, info)
            }
            "version" -> if (isChild) {
                device.childFirmwareVersion = stringAt(0)
                device.childHardwareVersion = stringAt(1)
                listener?.onChildVersionReceived(device, stringAt(0), stringAt(1))
            } else {
                // A missing main version is stored as "" and passed on as-is to the OTA checks.
                // Child versions stay null.
                device.firmwareVersion = stringAt(0) ?: ""
                device.hardwareVersion = stringAt(1) ?: ""
                listener?.onVersionReceived(device)
            }
            "detail" -> {
                // Fields 0, 2 and 3 are kept on the device; fields 1 and 4 only reach
                // DeviceDetail.
                device.serialNumber = stringAt(0)
                device.leftEarphoneMac = stringAt(2)
                device.rightEarphoneMac = stringAt(3)
                listener?.onDetailInfoReceived(device, DeviceDetail(stringAt(0), stringAt(1), stringAt(2), stringAt(3), stringAt(4)))
            }
            "auth_sn" -> if (isChild) {
                listener?.onChildAuthSNReceived(device, stringAt(0), stringAt(1), stringAt(2), stringAt(3))
            } else {
                listener?.onAuthSNReceived(device, stringAt(0), stringAt(1), stringAt(2), stringAt(3))
            }
            "storage" -> StorageInfo(longAt(0), longAt(1), longAt(2)).let {
                if (isChild) listener?.onChildStorageReceived(device, it) else listener?.onStorageInfoReceived(device, it)
            }
            "format" -> if (isChild) {
                listener?.onChildFormatStorageCompleted(device, intAt(0) == 1, longAt(1), longAt(2))
            } else {
                listener?.onFormatStorageCompleted(device, intAt(0) == 1, longAt(1), longAt(2))
            }
            "net_state" -> listener?.onNetworkStateReceived(device, NetworkState(intAt(0), intAt(1), intAt(2) == 1))
            "net_info" -> {
                // Field 4 becomes moduleModel, which the OTA checks send. Without a net_info
                // reply, check4GModuleOtaUpdate sends an empty model.
                device.moduleModel = stringAt(4)
                listener?.onNetworkInfoReceived(device, NetworkInfo(intAt(0), stringAt(1), stringAt(2), stringAt(3), stringAt(4)))
            }
            "net_server" -> listener?.onNetworkServerInfoReceived(device, NetworkServerInfo(intAt(0), intAt(1), stringAt(2), intAt(3)))
            "net_server_type" -> listener?.onNetworkServerSwitchCompleted(device, ok)
            "net_switch" -> listener?.onNetworkSwitchCompleted(device, ok)
            "record_state" -> onRecordState(device, fields, isChild)
            "record_mode" -> listener?.onRecordModeReceived(device, intAt(0))
            "findme" -> listener?.onFindMeResult(device, ok)
            "sys_restart" -> listener?.onSysRestartResult(device, value)
            "mic_mute" -> {
                // The mic-mute ack gets the raw value, while the listener only gets the exact-"1"
                // flag.
                device.handleMicMuteAck(value)
                listener?.onMicMuteResult(device, ok, isChild)
            }
            "mic_ctrl" -> listener?.onEdrMicResult(device, ok)
            "edr" -> EdrStatus(intAt(0) == 1, stringAt(1), stringAt(2)).let {
                if (isChild) {
                    listener?.onChildEdrReceived(device, it)
                } else {
                    // Only the main device's reply updates isEdrConnected; the child reply just
                    // reaches the listener.
                    device.isEdrConnected = it.isConnected
                    listener?.onEdrStatusReceived(device, it)
                }
            }
            "edr_pair" -> listener?.onPairCompleted(device, ok)
            "bt_name" -> if (isChild) listener?.onChildBluetoothNameReceived(device, value) else listener?.onBluetoothNameReceived(device, value)
            "ble_name" -> if (isChild) listener?.onChildBleNameReceived(device, value) else listener?.onBleNameReceived(device, value)
            "off_time" -> if (isChild) listener?.onChildOffTimeReceived(device, true, intAt(0)) else listener?.onOffTimeReceived(device, true, intAt(0))
            "ai_mode" -> listener?.onAIModeChanged(device, true)
            "volume" -> listener?.onVolumeChanged(device, intAt(0))
            "play" -> listener?.onPlayStateChanged(device, ok)
            "anc" -> listener?.onANCModeChanged(device, intAt(0))
            "eq" -> listener?.onEQModeChanged(device, intAt(0))
            "button" -> listener?.onButtonFunctionChanged(device, intAt(0), intAt(1))
            "call" -> if (isChild) {
                listener?.onChildCallStateChanged(device, intAt(0) == 1, stringAt(1))
            } else {
                listener?.onCallStateChanged(device, intAt(0) == 1, stringAt(1))
            }
            "sync_time" -> listener?.onSyncTimeCompleted(device, ok)
            "factory_reset" -> if (isChild) listener?.onChildFactoryResetCompleted(device, ok) else listener?.onFactoryResetCompleted(device, ok)
            "pair_sub" -> listener?.onSubDevicePaired(device, ok)
            "unpair_sub" -> listener?.onSubDeviceUnpaired(device, ok)
            "4g_ota_progress" -> listener?.on4GOtaProgress(device, Module4GOtaProgress(intAt(0), intAt(1)))
            "4g_ota_done" -> {
                listener?.on4GOtaCompleted(device, ok)
                // The 4G module reports completion as a command reply, not through onOtaFinished,
                // so the unified sequence is moved on here for that step.
                if (unifiedStep == OtaStep.MODULE_4G) {
                    if (ok) runNextUnifiedStep() else finishUnifiedOta(false)
                }
            }
            else -> if (key.startsWith("mic_gain_")) {
                // Key "mic_gain_2" with value "10,12" gives MicGainInfo(2, 10, 12). A non-numeric
                // suffix gives mode 0.
                val info = MicGainInfo(key.removePrefix("mic_gain_").toIntOrNull() ?: 0, intAt(0), intAt(1))
                if (isChild) listener?.onChildMicGainReceived(device, info) else listener?.onMicGainReceived(device, info)
            } else {
                // Any other key, including the replies to sendCustomCommand, arrives here with its
                // raw value.
                listener?.onCustomCommandReceived(device, key, value, isChild)
            }
        }
    }

    /** 录音状态：state,status,mode,fileSn,fileName,startTimestamp,elapsedMs */
    private fun onRecordState(device: TicPodsDeviceImpl, fields: List<String>, isChild: Boolean) {
        // The name must match exactly: "stopped" gives UNKNOWN. fields[0] always exists, because
        // split returns at least one element.
        val state = RecordState.values().firstOrNull { it.name == fields[0] } ?: RecordState.UNKNOWN
        val info = RecordInfo(
            state = state,
            status = fields.getOrNull(1)?.toIntOrNull() ?: 0,
            mode = fields.getOrNull(2)?.toIntOrNull() ?: 0,
            fileSn = fields.getOrNull(3)?.toIntOrNull(),
            fileName = fields.getOrNull(4)?.takeIf { it.isNotEmpty() },
            startTimestamp = fields.getOrNull(5)?.toLongOrNull(),
            recordingElapsedMs = fields.getOrNull(6)?.toLongOrNull(),
            isChild = isChild
        )
        device.updateRecordState(state)
        eventListener?.onRecordStateChanged(device, info)
        // Without a file sn only the state event is sent.
        val sn = info.fileSn ?: return
        // 录音结束：登录状态下经 BLE 取回文件，收完后静默上传 OSS
        if (state == RecordState.STOPPED && TicDevice.authToken != null) {
            // For example, "STOPPED,0,1,12,ab.opus,,5000" stores the name "ab.opus" and mode 1 for
            // sn 12. The start time is left unset, so fileCreateTimeSec(12) stays 0 unless it was
            // set earlier.
            info.fileName?.let { fileNameMap[sn] = it }
            info.startTimestamp?.let { fileStartTimeMap[sn] = it }
            fileModeMap[sn] = info.mode
            pendingTransferSns.add(sn)
            // Automatic transfers always use BLE, not WiFi.
            downloadFile(device.macAddress, sn, false, null)
        }
    }

    // ==================== 录音 ====================

    fun startRecord(mac: String, meeting: Boolean) = send(mac, "record", "start,${if (meeting) 0 else 1}")
    fun stopRecord(mac: String) = send(mac, "record", "stop")
    fun pauseRecord(mac: String) = send(mac, "record", "pause")
    fun resumeRecord(mac: String) = send(mac, "record", "resume")
    /**
     * Child record commands pass mode as given: startChildRecord(mac, 2) sends "start,2" with the
     * child flag. startRecord instead sends "start,0" when meeting is true and "start,1" when it
     * is false.
     */
    fun startChildRecord(mac: String, mode: Int) = send(mac, "record", "start,$mode", true)
    fun stopChildRecord(mac: String, mode: Int) = send(mac, "record", "stop,$mode", true)
    fun pauseChildRecord(mac: String, mode: Int) = send(mac, "record", "pause,$mode", true)
    fun resumeChildRecord(mac: String, mode: Int) = send(mac, "record", "resume,$mode", true)
    fun queryRecordMode(mac: String) = send(mac, "record_mode")

    // ==================== 文件 ====================

    fun getFileList(mac: String) {
        nvDevices[mac]?.let { nvEasyManager.requestFilesList(it) }
    }

    fun downloadFile(mac: String, fileSn: Int, useWifi: Boolean, resumeState: FileUploadResumeState?) {
        val nv = nvDevices[mac] ?: return
        TicLogger.d("downloadFile: sn=$fileSn, wifi=$useWifi, resume=${resumeState != null}")
        // Closing first drops any earlier stream for this sn. FileOutputStream then truncates the
        // file, so a repeated download starts again at byte 0.
        closeFile(fileSn)
        val dir = File(application.filesDir, "TicPods").apply { mkdirs() }
        // With no known name, sn 12 is written to "file_12.opus" under filesDir/TicPods.
        val file = File(dir, fileNameMap[fileSn] ?: "file_$fileSn.opus")
        activeFilePaths[fileSn] = file.absolutePath
        activeFileStreams[fileSn] = FileOutputStream(file)
        receivedBytes[fileSn] = 0
        if (useWifi) wifiTransferSns.add(fileSn)
        nvEasyManager.receiveFiles(nv, fileSn, useWifi)
    }

    fun stopDownloadFile(mac: String) {
        val nv = nvDevices[mac] ?: return
        nvEasyManager.stopReceiveFiles(nv)
        // 取消的文件不保留残缺数据
        activeFileStreams.keys.forEach { sn ->
            closeFile(sn)?.let { File(it).delete() }
            wifiTransferSns.remove(sn)
            pendingTransferSns.remove(sn)
        }
    }

    fun deleteDeviceFile(mac: String, fileSn: Int, fileName: String) {
        nvDevices[mac]?.let { nvEasyManager.deleteFile(it, fileSn, fileName) }
    }

    internal fun appendData(data: ByteArray, sn: Int) {
        // Data for an sn without an open stream is dropped, including data that arrives after
        // closeFile or a disconnect.
        val out = activeFileStreams[sn] ?: return
        out.write(data)
        receivedBytes[sn] = (receivedBytes[sn] ?: 0) + data.size
        // The listener gets the same array with the sn as a string, and only while a device is
        // connected.
        handler.post { currentTicDevice()?.let { eventListener?.onFileStreamData(it, sn.toString(), data) } }
    }

    /** 关闭文件流，返回本地路径 */
    internal fun closeFile(sn: Int): String? {
        // Returns the local path, or null when nothing was open for this sn.
        activeFileStreams.remove(sn)?.close()
        receivedBytes.remove(sn)
        lastProgressPercent.remove(sn)
        return activeFilePaths.remove(sn)
    }

    internal fun fileCreateTimeSec(sn: Int): Long = fileStartTimeMap[sn] ?: 0L

    // ==================== WiFi ====================

    fun switchWifi(mac: String, on: Boolean) {
        val nv = nvDevices[mac] ?: return
        if (on) {
            // Opening clears the close flag and the last status so a new session starts fresh.
            intentionalWifiDisconnect = false
            lastWifiStatus = null
            nvEasyManager.openWifi(nv)
            return
        }
        // Set before closeWifi, so it is already true when the close events arrive.
        intentionalWifiDisconnect = true
        nvEasyManager.closeWifi(nv)
        handler.postDelayed({
            intentionalWifiDisconnect = false
            lastWifiStatus = WifiTransferStatus.CLOSED
            currentTicDevice()?.let { eventListener?.onWifiStatusChanged(it, WifiTransferStatus.CLOSED) }
            // WiFi 断开后上传 WiFi 期间收完的文件
            val uploads = pendingOssUploads.toList()
            // The snapshot is taken before clearing, so each queued upload is started once, on the
            // main thread.
            pendingOssUploads.clear()
            uploads.forEach { uploadLocalFileToOss(it.sn, it.localPath, it.size) }
        }, WIFI_CLOSE_SETTLE_MS)
    }

    // ==================== OSS 上传 ====================

    internal fun uploadLocalFileToOss(fileSn: Int, localPath: String, fileSize: Int, retryCount: Int = 0) {
        // Kept so the final FileUploadResult can report the local path.
        uploadPaths[fileSn] = localPath
        // MAC "AA:BB:CC:DD:EE:FF" and path ".../rec1.opus" give the key
        // "pods/AABBCCDDEEFF/rec1.opus". "unknown" is used when no device is connected.
        val mac = currentTicDevice()?.macAddress?.replace(":", "") ?: "unknown"
        val fileUrl = "pods/$mac/${File(localPath).name}"
        TicLogger.d("uploadLocalFileToOss: sn=$fileSn, size=$fileSize, retry=$retryCount, key=$fileUrl")
        // Every attempt, retries included, starts here with a fresh OSS config. The callback
        // carries everything needed to continue with the chunks.
        TicDeviceApi.getOssConfig(
            TicDevice.authToken,
            UploadLocalFileToOssConfigCallback(fileSn, this, localPath, fileSize, retryCount, fileUrl)
        )
    }

    internal fun uploadNextChunk(
        ossConfig: OssConfig,
        fileUrl: String,
        uploadId: String,
        file: File,
        fileSn: Int,
        localPath: String,
        partNumber: Int,
        totalChunks: Int,
        chunkSize: Int,
        uploadedParts: MutableList<Pair<Int, String>>,
        retryCount: Int
    ) {
        // Parts are numbered from 1. Once partNumber passes totalChunks, the collected parts are
        // submitted to complete the upload.
        if (partNumber > totalChunks) {
            val cdnUrl = "${ossConfig.getCdnBaseURL()}/$fileUrl"
            TicDeviceApi.completeMultipartUpload(ossConfig, fileUrl, uploadId, uploadedParts,
                CompleteOssUploadCallback(fileSn, cdnUrl, this, file.length().toInt(), localPath, retryCount))
            return
        }
        // The arithmetic is done in Long via 1L, so large files do not overflow Int. Part 3 of a
        // 1,048,576-byte chunk size starts at 2,097,152.
        val offset = (partNumber - 1L) * chunkSize
        val data = RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            // The last chunk is shorter: a 2,500,000-byte file read at offset 2,097,152 gives
            // 402,848 bytes. The file is reopened for each part.
            ByteArray(minOf(chunkSize.toLong(), file.length() - offset).toInt()).also { raf.readFully(it) }
        }
        handler.post {
            currentTicDevice()?.let {
                // Progress is posted before each part is sent: part 1 of 3 reports 0 and part 3
                // reports about 0.67. Completion is signalled by its own event.
                eventListener?.onFileUploadProgress(it, fileSn.toString(), (partNumber - 1f) / totalChunks, "oss")
            }
        }
        // The callback calls back in with the next part, so the parts are uploaded one after
        // another.
        TicDeviceApi.uploadChunk(ossConfig, fileUrl, uploadId, partNumber, data,
            UploadNextChunkCallback(uploadedParts, partNumber, this, ossConfig, fileUrl, uploadId, file,
                fileSn, localPath, totalChunks, chunkSize, retryCount))
    }

    internal fun registerAudioOnServer(fileSn: Int, cdnUrl: String, fileSize: Int) {
        val fileName = fileNameMap[fileSn] ?: "file_$fileSn"
        // The text before the first dot is used as the id: "ab12.opus" gives "ab12", and the
        // fallback "file_7" stays "file_7".
        val uuid = fileName.substringBefore('.')
        val device = currentTicDevice()
        val params = mapOf<String, Any>(
            "uuid" to uuid,
            "fileName" to fileName,
            "url" to cdnUrl,
            "size" to fileSize,
            "startTime" to fileCreateTimeSec(fileSn),
            "mode" to (fileModeMap[fileSn] ?: 0),
            "deviceMac" to (device?.macAddress ?: "")
        )
        TicDeviceApi.uploadAudio(TicDevice.authToken, params, RegisterAudioOnServerCallback(fileSn, uuid))
        // The success event is posted right after the registration request is sent, without
        // waiting for its answer; it reflects the OSS upload.
        handler.post {
            device?.let {
                eventListener?.onFileUploadToOssCompleted(it,
                    FileUploadResult(true, fileSn.toString(), uploadPaths.remove(fileSn), cdnUrl, null, fileSize))
            }
        }
    }

    internal fun retryOssUploadIfNeeded(fileSn: Int, localPath: String, fileSize: Int, retryCount: Int) {
        // Calls with retryCount 0, 1 and 2 schedule another attempt 3000 ms later with the count
        // raised by one. A call with count 3 gives up.
        if (retryCount < MAX_OSS_RETRY) {
            handler.postDelayed({ uploadLocalFileToOss(fileSn, localPath, fileSize, retryCount + 1) }, OSS_RETRY_DELAY_MS)
            return
        }
        TicLogger.e("uploadLocalFileToOss: sn=$fileSn 重试 $retryCount 次仍失败")
        // After giving up, the path is dropped and a failure result carrying the local path is
        // posted.
        uploadPaths.remove(fileSn)
        handler.post {
            currentTicDevice()?.let {
                eventListener?.onFileUploadToOssCompleted(it,
                    FileUploadResult(false, fileSn.toString(), localPath, null, "上传失败", fileSize))
            }
        }
    }

    // ==================== 查询与设置 ====================

    fun queryBattery(mac: String) = send(mac, "battery")
    fun queryChildBattery(mac: String) = send(mac, "battery", child = true)
    fun queryStorage(mac: String) = send(mac, "storage")
    fun queryChildDeviceStorage(mac: String) = send(mac, "storage", child = true)
    fun queryVersion(mac: String) = send(mac, "version")
    fun queryChildVersion(mac: String) = send(mac, "version", child = true)
    fun queryDetailInfo(mac: String) = send(mac, "detail")
    fun queryAuthSN(mac: String) = send(mac, "auth_sn")
    fun queryChildAuthSN(mac: String) = send(mac, "auth_sn", child = true)
    fun queryNetworkState(mac: String) = send(mac, "net_state")
    fun queryNetworkInfo(mac: String) = send(mac, "net_info")
    fun queryNetworkServerInfo(mac: String) = send(mac, "net_server")
    fun switchNetworkServer(mac: String, serverType: Int) = send(mac, "net_server_type", "$serverType")
    fun switchNetwork(mac: String, enable: Boolean) = send(mac, "net_switch", flag(enable))
    fun formatStorage(mac: String, isChildDevice: Boolean) = send(mac, "format", "1", isChildDevice)
    fun formatChildStorage(mac: String) = formatStorage(mac, true)
    fun sendCustomCommand(mac: String, command: String, value: String) = send(mac, command, value)
    fun sendChildCustomCommand(mac: String, command: String, value: String) = send(mac, command, value, true)
    /**
     * Sends Unix time in whole seconds.
     */
    fun syncTime(mac: String) = send(mac, "sync_time", "${System.currentTimeMillis() / 1000}")
    fun pairClassicBluetooth(mac: String, edrAddress: String) = send(mac, "edr_pair", edrAddress)
    fun queryEdrStatus(mac: String) = send(mac, "edr")
    fun queryChildEdr(mac: String) = send(mac, "edr", child = true)
    fun queryBluetoothName(mac: String) = send(mac, "bt_name")
    fun setBluetoothName(mac: String, name: String) = send(mac, "bt_name", name)
    fun queryChildBluetoothName(mac: String) = send(mac, "bt_name", child = true)
    fun setChildBluetoothName(mac: String, name: String) = send(mac, "bt_name", name, true)
    fun queryBleName(mac: String) = send(mac, "ble_name")
    fun setBleName(mac: String, name: String) = send(mac, "ble_name", name)
    fun factoryReset(mac: String) = send(mac, "factory_reset", "1")
    fun childFactoryReset(mac: String) = send(mac, "factory_reset", "1", true)
    /**
     * The mode is part of the key, so each mode's gain is a separate command; the two gains are
     * sent as "mic1,mic2".
     */
    fun setMicGain(mac: String, mode: Int, mic1Gain: Int, mic2Gain: Int) = send(mac, "mic_gain_$mode", "$mic1Gain,$mic2Gain")
    fun queryMicGain(mac: String, mode: Int) = send(mac, "mic_gain_$mode")
    fun setChildMicGain(mac: String, mode: Int, mic1Gain: Int, mic2Gain: Int) = send(mac, "mic_gain_$mode", "$mic1Gain,$mic2Gain", true)
    fun queryChildMicGain(mac: String, mode: Int) = send(mac, "mic_gain_$mode", child = true)
    /**
     * For example, cleanParams true and formatFlash false send "1,0".
     */
    fun unbindDevice(mac: String, cleanParams: Boolean, formatFlash: Boolean) = send(mac, "unbind", "${flag(cleanParams)},${flag(formatFlash)}")
    fun setOffTime(mac: String, minutes: Int) = send(mac, "off_time", "$minutes")
    fun queryOffTime(mac: String) = send(mac, "off_time")
    fun switchAIMode(mac: String, mode: Int) = send(mac, "ai_mode", "$mode")
    fun queryCallState(mac: String) = send(mac, "call")
    fun queryChildCallState(mac: String) = send(mac, "call", child = true)
    fun setVolume(mac: String, value: Int) = send(mac, "volume", "$value")
    fun setPlayState(mac: String, playing: Boolean) = send(mac, "play", flag(playing))
    fun setANCMode(mac: String, mode: Int) = send(mac, "anc", "$mode")
    fun setEQMode(mac: String, mode: Int) = send(mac, "eq", "$mode")
    fun findDevice(mac: String, start: Boolean, child: Boolean) = send(mac, "findme", flag(start), child)
    fun setButtonFunction(mac: String, left: Int, right: Int) = send(mac, "button", "$left,$right")
    fun setChildButtonFunction(mac: String, left: Int, right: Int) = send(mac, "button", "$left,$right", true)
    fun pairSubDevice(mac: String, sn: String, earphoneMac: String, caseMac: String, labelSN: String) =
        send(mac, "pair_sub", "$sn,$earphoneMac,$caseMac,$labelSN")
    fun unpairSubDevice(mac: String) = send(mac, "unpair_sub", "1")

    // ==================== 绑定 ====================

    fun bindDevice(mac: String) {
        // No server step is queued here; onBound only runs a callback that is already pending.
        nvDevices[mac]?.let { nvEasyManager.boundDevice(it, true) }
    }

    fun bindDeviceWithServer(mac: String, sn: String, name: String, timeZone: Int, deviceMac: String) {
        val nv = nvDevices[mac] ?: return
        val device = devices[mac] ?: return
        // BLE 绑定成功后由 BleBindCallback 发起云端绑定
        pendingBleBind = BleBindCallback(sn, name, timeZone, deviceMac, this, nv, device)
        // Only one bind can be pending: a second call before onBound replaces the first callback.
        nvEasyManager.boundDevice(nv, true)
    }

    fun unbindDeviceWithServer(mac: String, sn: String, clearHistory: Boolean) {
        val device = devices[mac] ?: return
        val callback = UnbindDeviceWithServerResultCallback(this, device)
        // A null success is treated as failure.
        TicDeviceApi.unbindDevice(TicDevice.authToken, sn, clearHistory) { success, _ -> callback(success == true) }
    }

    // ==================== OTA ====================

    private fun otaDir() = File(application.cacheDir, "ota").apply { mkdirs() }

    private fun otaCheckCallback(device: TicPodsDeviceImpl): (OtaCheckResult?, String?) -> Unit = { result, error ->
        if (result != null) {
            // A null result is reported as NETWORK_ERROR, with the error text or a default
            // message.
            eventListener?.onOtaCheckResult(device, result)
        } else {
            eventListener?.onError(device, TicDeviceError(ErrorCode.NETWORK_ERROR, error ?: "OTA 检查失败"))
        }
    }

    fun checkOtaUpdate(mac: String) {
        val d = devices[mac] ?: return
        // A missing child version is sent as "".
        TicOtaApi.checkOtaUpdate(TicDevice.authToken, d.childFirmwareVersion ?: "", d.firmwareVersion,
            d.moduleModel, d.has4GSupport, otaCheckCallback(d))
    }

    fun checkCaseOtaUpdate(mac: String) {
        val d = devices[mac] ?: return
        TicOtaApi.checkCaseOnly(TicDevice.authToken, d.childFirmwareVersion ?: "", otaCheckCallback(d))
    }

    fun checkPodsOtaUpdate(mac: String) {
        val d = devices[mac] ?: return
        TicOtaApi.checkPodsOnly(TicDevice.authToken, d.firmwareVersion, otaCheckCallback(d))
    }

    fun check4GModuleOtaUpdate(mac: String) {
        val d = devices[mac] ?: return
        TicOtaApi.check4GModuleOnly(d.moduleModel ?: "", otaCheckCallback(d))
    }

    /** 充电仓（子设备）升级：查询、下载、刷写 */
    fun startCaseOta(mac: String) = startOtaWithUrl(mac, true, "case") { it.caseUpdate }

    /** 耳机升级：查询、下载、刷写 */
    fun startPodsOta(mac: String) = startOtaWithUrl(mac, false, "pods") { it.podsUpdate }

    private fun startOtaWithUrl(mac: String, isChild: Boolean, deviceType: String, pick: (OtaCheckResult) -> OtaUpdateInfo?) {
        val d = devices[mac] ?: return
        // One failure callback serves both a failed check and a failed download.
        val failed = StartOtaWithUrlFailedCallback(deviceType, this, isChild, d)
        val download: (OtaCheckResult?, String?) -> Unit = { result, error ->
            val info = result?.let(pick)
            if (info == null) {
                // A result without an update for the chosen part fails with the server error or a
                // default message.
                failed(error ?: "无可用的 $deviceType 固件")
            } else {
                TicOtaApi.downloadFirmware(info.downloadUrl, otaDir(), StartOtaWithUrlProgressCallback(deviceType),
                    StartOtaWithUrlCompleteCallback(deviceType, this, mac, isChild), failed)
            }
        }
        // isChild decides whether the case or the pods check runs before the download.
        if (isChild) {
            TicOtaApi.checkCaseOnly(TicDevice.authToken, d.childFirmwareVersion ?: "", download)
        } else {
            TicOtaApi.checkPodsOnly(TicDevice.authToken, d.firmwareVersion, download)
        }
    }

    internal fun startOta(mac: String, localPath: String, isChild: Boolean) {
        nvDevices[mac]?.let { nvEasyManager.startOta(it, localPath, isChild) }
    }

    fun cancelOta(mac: String) {
        // The download is cancelled without a MAC, so any firmware download in progress stops as
        // well.
        TicOtaApi.cancelDownload()
        nvDevices[mac]?.let { nvEasyManager.cancelOta(it, false) }
    }

    fun cancelChildOta(mac: String) {
        TicOtaApi.cancelDownload()
        nvDevices[mac]?.let { nvEasyManager.cancelOta(it, true) }
    }

    /**
     * The 4G update is a plain command with the URL as its value; "stop" as the value stops it.
     */
    fun start4GModuleOta(mac: String, otaUrl: String) = send(mac, "4g_ota", otaUrl)

    fun stop4GModuleOta(mac: String) = send(mac, "4g_ota", "stop")

    /** 按 Pods -> 4G -> Case 依次升级 */
    fun startUnifiedOta(mac: String, checkResult: OtaCheckResult) {
        // The index is reset to -1 so the first runNextUnifiedStep moves it to 0. With
        // pendingSteps [PODS, CASE], the PODS success moves to CASE, and the CASE success moves
        // the index to 2. That yields a null step and finishUnifiedOta(true).
        unifiedMac = mac
        unifiedResult = checkResult
        unifiedSteps = checkResult.pendingSteps
        unifiedIndex = -1
        runNextUnifiedStep()
    }

    private fun runNextUnifiedStep() {
        val mac = unifiedMac ?: return
        val device = devices[mac] ?: return
        val result = unifiedResult ?: return
        // The index is raised before the step is read. Running past the last step ends the
        // sequence with success.
        unifiedIndex++
        val step = unifiedStep ?: return finishUnifiedOta(true)
        // Reports the step, its index and the step count, for example (CASE, 1, 2). Unlike most
        // events here, it is not posted.
        eventListener?.onUnifiedOtaStepChanged(device, step, unifiedIndex, unifiedSteps.size)
        // This when has no else branch, so a new OtaStep entry needs a branch here. A step without
        // update info ends the sequence with failure.
        val info = when (step) {
            OtaStep.PODS -> result.podsUpdate
            OtaStep.MODULE_4G -> result.module4GUpdate
            OtaStep.CASE -> result.caseUpdate
        } ?: return finishUnifiedOta(false)
        // The 4G step sends its URL to the device, which completes through "4g_ota_done". The
        // other steps download first, then flash with isChild true only for CASE.
        if (step == OtaStep.MODULE_4G) {
            start4GModuleOta(mac, info.downloadUrl)
        } else {
            TicOtaApi.downloadFirmware(info.downloadUrl, otaDir(), StartOtaWithUrlProgressCallback(step.name),
                { path -> startOta(mac, path, step == OtaStep.CASE) }, UnifiedOtaDownloadFailedCallback(step, this))
        }
    }

    internal fun finishUnifiedOta(success: Boolean) {
        val device = unifiedMac?.let { devices[it] }
        // The failed step is captured before the index is reset; a success reports no step.
        val failedStep = if (success) null else unifiedStep
        unifiedMac = null
        unifiedResult = null
        unifiedSteps = emptyList()
        unifiedIndex = -1
        handler.post { device?.let { eventListener?.onUnifiedOtaCompleted(it, success, failedStep) } }
    }

    fun cancelUnifiedOta() {
        val mac = unifiedMac ?: return
        // The step is read before finishUnifiedOta clears it, so the right part is cancelled on
        // the device.
        val step = unifiedStep
        finishUnifiedOta(false)
        TicOtaApi.cancelDownload()
        if (step == OtaStep.MODULE_4G) stop4GModuleOta(mac) else nvDevices[mac]?.let { nvEasyManager.cancelOta(it, step == OtaStep.CASE) }
    }
}
