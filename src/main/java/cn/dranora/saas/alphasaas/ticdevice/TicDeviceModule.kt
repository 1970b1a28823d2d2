/*
 * Exposes a paired audio device to React Native: commands from JS arrive as promise-returning
 * methods that forward to the device manager or the current device object, and device callbacks
 * return to JS as named events. Most commands resolve once the call has been dispatched, and their
 * actual results arrive later as events from podsEventListener. Several fields are shared between
 * bridge calls and callbacks: currentDevice, the in-flight connect promise and its MAC, the
 * disconnect-dispatched flag with its delayed fallback, and the WiFi-session flag. initialize must
 * succeed before the listener is attached, so no events reach JS until then. connectPods or
 * onDeviceReady sets currentDevice, which every device command reads.
 */
package cn.dranora.saas.alphasaas.ticdevice

import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.torsazo.ticdevice.TicDevice
import com.torsazo.ticdevice.TicDeviceManager
import com.torsazo.ticdevice.TicPodsDevice
import com.torsazo.ticdevice.TicPodsEventListener
import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.DeviceDetail
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.DisconnectReason
import com.torsazo.ticdevice.model.FileUploadResult
import com.torsazo.ticdevice.model.MicGainInfo
import com.torsazo.ticdevice.model.Module4GOtaProgress
import com.torsazo.ticdevice.model.NetworkInfo
import com.torsazo.ticdevice.model.NetworkServerInfo
import com.torsazo.ticdevice.model.NetworkState
import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.model.OtaStep
import com.torsazo.ticdevice.model.OtaUpdateInfo
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.ServerEnvironment
import com.torsazo.ticdevice.model.StorageInfo
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile
import com.torsazo.ticdevice.model.WifiTransferStatus

/**
 * Holds at most one active device at a time in currentDevice. Connection, disconnection and
 * WiFi-session bookkeeping is all done here so that late or duplicate callbacks cannot settle the
 * wrong promise or clear the wrong device.
 */
class TicDeviceModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JS looks the module up by this exact string, so renaming it breaks every call from the JS
     * side.
     */
    override fun getName(): String = "TicDeviceModule"

    /**
     * Created on first access, which can be any bridge method that touches the manager, not just
     * initialize. The event listener is attached to it only after authentication succeeds.
     */
    private val manager: TicDeviceManager by lazy {
        TicDeviceManagerProvider()
    }

    /**
     * Set by connectPods.onConnected and by onDeviceReady. Cleared by handleDeviceDisconnected
     * outside a WiFi session and by release. Commands written as currentDevice?.x() silently skip
     * the call while this is null, whereas the guarded commands reject with NO_DEVICE.
     */
    private var currentDevice: TicPodsDevice? = null

    /** 主线程 Handler，用于延迟补发 onDeviceDisconnected */
    private val mainHandler = Handler(Looper.getMainLooper())
    /** 待执行的 disconnectPods 兜底回调，onDeviceDisconnected 到达时取消 */
    private var disconnectFallbackRunnable: Runnable? = null
    /** 当前进行中的 connectPods 请求及其 MAC，用于判定哪个回调有权结算 Promise */
    @Volatile
    private var pendingConnectPromise: com.facebook.react.bridge.Promise? = null
    /**
     * Always written together with pendingConnectPromise. consumePendingConnect compares it
     * against the MAC captured by each connect callback, so a callback for a different MAC cannot
     * settle the current promise.
     */
    @Volatile
    private var pendingConnectMac: String? = null
    /** 是否已向 SDK 派发过 disconnectPods 且尚未收到断开回调 */
    @Volatile
    private var disconnectPodsSdkDispatched = false
    /**
     * WiFi 传输会话活跃标志：switchWifi(true) 时置 true，WiFi 状态为 CLOSED/FAILED/STOPPED
     * 或调用 disconnectPods / release 时清除。
     * 会话期间 handleDeviceDisconnected 不清空 currentDevice。
     */
    @Volatile
    private var wifiSessionActive = false

    /**
     * These three statuses end a WiFi session. Any other status, including one that reports the
     * radio switching on, leaves wifiSessionActive unchanged.
     */
    private fun isWifiSessionEndStatus(status: WifiTransferStatus): Boolean =
        status == WifiTransferStatus.CLOSED ||
            status == WifiTransferStatus.FAILED ||
            status == WifiTransferStatus.STOPPED

    /**
     * Translates device callbacks into JS events, mostly under the callback's own name.
     * onScanFinished is emitted as onPodsScanFinished, onFindMeResult only logs, and the overrides
     * with empty bodies emit nothing. A new event therefore needs a sendEvent call added here.
     */
    private val podsEventListener = object : TicPodsEventListener {
        override fun onDeviceDiscovered(device: TicPodsDevice) {
            // rssi is passed as an int, and deviceId, deviceName and macAddress are read straight
            // from the discovered object. Nothing is stored, so discovery does not change
            // currentDevice.
            sendEvent("onDeviceDiscovered", Arguments.createMap().apply {
                putString("deviceId", device.deviceId)
                putString("deviceName", device.deviceName)
                putString("macAddress", device.macAddress)
                putInt("rssi", device.rssi)
            })
        }

        override fun onScanFinished() {
            sendEvent("onPodsScanFinished", null)
        }

        override fun onBindWithServerCompleted(
            device: TicPodsDevice,
            success: Boolean,
            data: Map<String, Any?>?,
            errorMessage: String?
        ) {
            // Success and failure are only logged here. The outcome itself reaches JS through the
            // event below.
            if (success) {
                Log.i("TicDeviceModule", "onBindWithServerCompleted: success, mac=${device.macAddress}")
            } else {
                Log.w("TicDeviceModule", "onBindWithServerCompleted: failed, mac=${device.macAddress}, errorMessage=$errorMessage")
            }
            sendEvent("onBindWithServerCompleted", Arguments.createMap().apply {
                putBoolean("success", success)
                // The errorMessage and data keys are always present, holding an explicit null when
                // absent, so JS can read them without checking whether the key exists.
                if (errorMessage != null) {
                    putString("errorMessage", errorMessage)
                } else {
                    putNull("errorMessage")
                }
                if (data != null) {
                    // The server payload is flattened by mapFromAnyMap. Nested maps or lists
                    // inside it reach JS as their toString text, not as structures.
                    putMap("data", mapFromAnyMap(data))
                } else {
                    putNull("data")
                }
            })
        }

        override fun onUnbindWithServerCompleted(
            device: TicPodsDevice,
            success: Boolean,
            errorMessage: String?
        ) {
            if (success) {
                Log.i("TicDeviceModule", "onUnbindWithServerCompleted: success, mac=${device.macAddress}")
            } else {
                Log.w("TicDeviceModule", "onUnbindWithServerCompleted: failed, mac=${device.macAddress}, errorMessage=$errorMessage")
            }
            // Same shape as the bind event except that there is no data key. errorMessage is again
            // always present.
            sendEvent("onUnbindWithServerCompleted", Arguments.createMap().apply {
                putBoolean("success", success)
                if (errorMessage != null) {
                    putString("errorMessage", errorMessage)
                } else {
                    putNull("errorMessage")
                }
            })
        }

        override fun onDeviceReady(device: TicPodsDevice) {
            // SDK 明确回调 ready：清掉 disconnect 兜底 & 复位本地派发标志，下次可再 disconnectPods
            disconnectPodsSdkDispatched = false
            cancelDisconnectPodsFallback()
            // This can replace a device object already set by connectPods.onConnected. The device
            // from the most recent callback is the one later commands use.
            currentDevice = device
            Log.i(
                "TicDeviceModule",
                "onDeviceReady emit from TicPodsEventListener.onDeviceReady, deviceId=${device.deviceId}"
            )
            // This is the only place onDeviceReady is emitted. connectPods resolves its promise
            // with the same map shape but does not emit this event.
            sendEvent("onDeviceReady", mapFromDevice(device))
        }

        override fun onDeviceDisconnected(device: TicPodsDevice?, reason: DisconnectReason) {
            // The reason is passed on as the enum constant's name, so JS receives strings spelled
            // exactly like the DisconnectReason values.
            handleDeviceDisconnected(device?.deviceId, reason.name)
        }

        override fun onBatteryUpdated(device: TicPodsDevice, info: BatteryInfo) {
            sendEvent("onBatteryUpdated", Arguments.createMap().apply {
                putInt("caseLevel", info.caseLevel)
                putInt("leftLevel", info.leftLevel)
                putInt("rightLevel", info.rightLevel)
                putInt("mainLevel", info.mainLevel)
            })
        }

        override fun onRecordStateChanged(device: TicPodsDevice?, info: RecordInfo) {
            Log.d("TicDeviceModule", "onRecordStateChanged RecordInfo=$info")
            sendEvent("onRecordStateChanged", Arguments.createMap().apply {
                // state is sent as its enum name. mode is sent as a raw int together with
                // modeName, so JS does not have to map mode numbers itself.
                putString("state", info.state.name)
                putInt("mode", info.mode)
                putString("modeName", info.modeName)
                // Nullable fields are turned into strings with an empty-string fallback, so JS
                // receives a string for every key; a null fileSn, for instance, arrives as an
                // empty string.
                putString("fileName", info.fileName?.toString() ?: "")
                putString("fileSn", info.fileSn?.toString() ?: "")
                putString("uuid", info.uuid?.toString() ?: "")
                // startTimestamp is sent as text instead of a number, so its exact value reaches
                // JS whatever its magnitude.
                putString("startTimestamp", info.startTimestamp?.toString() ?: "")
                putBoolean("isChild", info.isChild)
                putInt("status", info.status)
            })
        }

        override fun onFileListReceived(device: TicPodsDevice, files: List<TicFile>) {
            val array = Arguments.createArray()
            // The index parameter is ignored. Files are pushed in list order, so the JS array
            // keeps the order the device reported.
            files.forEachIndexed { _, file ->
                array.pushMap(Arguments.createMap().apply {
                    putString("fileId", file.fileId)
                    putString("fileName", file.fileName)
                    putInt("index", file.index)
                    putInt("mode", file.mode)
                    putString("modeName", file.getModeName())
                    putInt("duration", file.duration)
                    putInt("transferStatus", file.transferStatus)
                    // WritableMap has no long type, so Long values travel as doubles. These stay
                    // exact up to 2^53, which covers millisecond timestamps and byte counts of any
                    // realistic size.
                    putDouble("createTime", file.createTime.toDouble())
                    putDouble("fileSize", file.fileSize.toDouble())
                    putString("formattedDuration", file.getFormattedDuration())
                    putString("formattedSize", file.getFormattedSize())
                    putString("transferStatusName", file.getTransferStatusName())
                })
            }
            // The array is wrapped in an object under "files" rather than sent as the bare
            // payload.
            sendEvent("onFileListReceived", Arguments.createMap().apply {
                putArray("files", array)
            })
        }

        override fun onFileDownloadProgress(device: TicPodsDevice?, fileId: String, progress: Float, createTime: Long) {
            sendEvent("onFileDownloadProgress", Arguments.createMap().apply {
                putString("fileId", fileId)
                // progress is widened from Float to double. Its scale, fraction or percent, is
                // passed through unchanged as the device reports it.
                putDouble("progress", progress.toDouble())
                putDouble("createTime", createTime.toDouble())
            })
        }

        override fun onFileDownloadCompleted(device: TicPodsDevice, fileId: String, localPath: String, createTime: Long) {
            sendEvent("onFileDownloadCompleted", Arguments.createMap().apply {
                putString("fileId", fileId)
                putString("localPath", localPath)
                putDouble("createTime", createTime.toDouble())
            })
        }

        override fun onFileDeleteCompleted(device: TicPodsDevice, fileId: String, success: Boolean, createTime: Long) {
            sendEvent("onFileDeleteCompleted", Arguments.createMap().apply {
                putString("fileId", fileId)
                putBoolean("success", success)
                putDouble("createTime", createTime.toDouble())
            })
        }

        override fun onStorageInfoReceived(device: TicPodsDevice, info: StorageInfo) {
            sendEvent("onStorageInfoReceived", Arguments.createMap().apply {
                putString("formattedUsed", info.formattedUsed)
                putString("formattedTotal", info.formattedTotal)
                putString("formattedFree", info.formattedFree)
            })
        }

        override fun onWifiStatusChanged(device: TicPodsDevice, status: WifiTransferStatus) {
            // Clearing the flag here does not clear currentDevice by itself. It only means that
            // the next disconnect handled by handleDeviceDisconnected will clear it.
            if (isWifiSessionEndStatus(status)) {
                wifiSessionActive = false
                Log.i(
                    "TicDeviceModule",
                    "onWifiStatusChanged: WiFi session ended (status=${status.name}), wifiSessionActive=false"
                )
            }
            // The event is sent for every status, not only for the three that end the session.
            sendEvent("onWifiStatusChanged", Arguments.createMap().apply {
                putString("status", status.name)
            })
        }

        // Any step other than PODS or MODULE_4G is reported as "CASE". The progress, step-change
        // and completion events below use step.name instead, so the two spellings can differ for
        // steps outside this mapping.
        private fun bridgeOtaStepName(step: OtaStep): String = when (step) {
            OtaStep.PODS -> "PODS"
            OtaStep.MODULE_4G -> "MODULE_4G"
            else -> "CASE"
        }

        // changelog lines are joined with newline characters, so ["fix a", "fix b"] arrives in JS
        // as the single string "fix a\nfix b".
        private fun otaUpdateInfoBundle(info: OtaUpdateInfo): Bundle = Bundle().apply {
            putString("currentVersion", info.currentVersion)
            putString("newVersion", info.newVersion)
            putString("downloadUrl", info.downloadUrl)
            putString("changelog", info.changelog.joinToString("\n"))
        }

        // Logs only the URL length and the changelog line count, so the log shows the shape of the
        // update without copying the download link or the release text.
        private fun describeOtaUpdateForLog(label: String, info: OtaUpdateInfo?): String =
            if (info == null) {
                "$label=null"
            } else {
                val urlLength = info.downloadUrl.length
                val changelogLines = info.changelog.size
                "$label[current=${info.currentVersion} new=${info.newVersion} urlLen=$urlLength changelogLines=$changelogLines]"
            }

        private fun describeOtaCheckResultForLog(result: OtaCheckResult): String {
            // Uses the same step names as the JS payload, so the log and the event agree for each
            // step.
            val pending = result.pendingSteps.joinToString(",") { bridgeOtaStepName(it) }
            return "hasUpdate=${result.hasUpdate} " +
                describeOtaUpdateForLog("caseUpdate", result.caseUpdate) + " " +
                describeOtaUpdateForLog("podsUpdate", result.podsUpdate) + " " +
                describeOtaUpdateForLog("module4GUpdate", result.module4GUpdate) +
                " pendingSteps=[$pending]"
        }

        /**
         * pendingSteps 以字符串列表放入 Bundle，再用 Arguments.fromBundle 转为传给 RN 的 WritableMap。
         */
        private fun otaCheckResultToWritableMap(result: OtaCheckResult): WritableMap {
            // Wrapped in ArrayList because Bundle.putStringArrayList accepts only that type.
            val stepNames = ArrayList(result.pendingSteps.map { step -> bridgeOtaStepName(step) })
            val bundle = Bundle().apply {
                putBoolean("hasUpdate", result.hasUpdate)
                // A missing update is omitted from the payload entirely rather than sent as null,
                // so JS must test for the key, unlike errorMessage in the bind events.
                result.caseUpdate?.let { putBundle("caseUpdate", otaUpdateInfoBundle(it)) }
                result.podsUpdate?.let { putBundle("podsUpdate", otaUpdateInfoBundle(it)) }
                result.module4GUpdate?.let { putBundle("module4GUpdate", otaUpdateInfoBundle(it)) }
                putStringArrayList("pendingSteps", stepNames)
            }
            return Arguments.fromBundle(bundle)
        }

        // The log line holds both the condensed summary and the object's full toString, since
        // full=$result is appended after the summary.
        override fun onOtaCheckResult(device: TicPodsDevice, result: OtaCheckResult) {
            Log.i(
                "TicDeviceModule",
                "onOtaCheckResult mac=${device.macAddress} ${describeOtaCheckResultForLog(result)} full=$result"
            )
            sendEvent("onOtaCheckResult", otaCheckResultToWritableMap(result))
        }

        // step.name is used here, not bridgeOtaStepName, so this event carries the raw enum name.
        override fun onUnifiedOtaProgress(device: TicPodsDevice, step: OtaStep, progress: Float) {
            sendEvent("onUnifiedOtaProgress", Arguments.createMap().apply {
                putString("step", step.name)
                putDouble("progress", progress.toDouble())
            })
        }

        override fun onUnifiedOtaCompleted(device: TicPodsDevice, success: Boolean, failedStep: OtaStep?) {
            sendEvent("onUnifiedOtaCompleted", Arguments.createMap().apply {
                putBoolean("success", success)
                // A null failedStep becomes a JS null, which is what JS sees when the update
                // succeeds or no step is named.
                putString("failedStep", failedStep?.name)
            })
        }

        override fun onError(device: TicPodsDevice?, error: TicDeviceError) {
            sendEvent("onError", Arguments.createMap().apply {
                // The error code is converted with toString, so JS receives it as a string
                // whatever its type in TicDeviceError.
                putString("code", error.code.toString())
                putString("message", error.message)
            })
        }

        // isConnected and isTWSConnected come from separate parameters and are sent as given; role
        // may be null, and deviceColor is an int.
        override fun onChildConnectionChanged(
            device: TicPodsDevice,
            isConnected: Boolean,
            isTWSConnected: Boolean,
            role: String?,
            deviceColor: Int
        ) {
            sendEvent("onChildConnectionChanged", Arguments.createMap().apply {
                putBoolean("isConnected", isConnected)
                putBoolean("isTWSConnected", isTWSConnected)
                putString("role", role)
                putInt("deviceColor", deviceColor)
            })
        }

        override fun onChildBatteryReceived(device: TicPodsDevice, leftLevel: Int, rightLevel: Int) {
            sendEvent("onChildBatteryReceived", Arguments.createMap().apply {
                putInt("leftLevel", leftLevel)
                putInt("rightLevel", rightLevel)
            })
        }

        override fun onChildVersionReceived(device: TicPodsDevice, softwareVersion: String?, hardwareVersion: String?) {
            // Logged at debug level before emitting. Either version may be null and is forwarded
            // as a JS null.
            Log.d("TicDeviceModule", "onChildVersionReceived softwareVersion=$softwareVersion, hardwareVersion=$hardwareVersion")

            sendEvent("onChildVersionReceived", Arguments.createMap().apply {
                putString("softwareVersion", softwareVersion)
                putString("hardwareVersion", hardwareVersion)
            })
        }

        // All four identifiers are nullable and are forwarded unchanged, with null becoming a JS
        // null.
        override fun onAuthSNReceived(device: TicPodsDevice, authSN: String?, labelSN: String?, bleMac: String?, wifiMac: String?) {
            sendEvent("onAuthSNReceived", Arguments.createMap().apply {
                putString("authSN", authSN)
                putString("labelSN", labelSN)
                putString("bleMac", bleMac)
                putString("wifiMac", wifiMac)
            })
        }

        override fun onDetailInfoReceived(device: TicPodsDevice, detail: DeviceDetail) {
            Log.d("TicDeviceModule", "onDetailInfoReceived DeviceDetail=$detail")

            sendEvent("onDetailInfoReceived", Arguments.createMap().apply {
                putString("sn", detail.sn)
                putString("firmwareVersion", detail.firmwareVersion)
                putString("leftEarMac", detail.leftEarMac)
                putString("rightEarMac", detail.rightEarMac)
                putString("caseMac", detail.caseMac)
            })
        }

        override fun onVersionReceived(device: TicPodsDevice) {
            // Logs the whole device identity, but the event below carries only the four
            // version-related fields.
            Log.d("TicDeviceModule", "onVersionReceived TicPodsDevice(deviceId=${device.deviceId}, deviceName=${device.deviceName}, macAddress=${device.macAddress}, firmwareVersion=${device.firmwareVersion}, hardwareVersion=${device.hardwareVersion}, serialNumber=${device.serialNumber}, protocolVersion=${device.protocolVersion})")

            sendEvent("onVersionReceived", Arguments.createMap().apply {
                putString("firmwareVersion", device.firmwareVersion)
                putString("hardwareVersion", device.hardwareVersion)
                putString("serialNumber", device.serialNumber)
                putInt("protocolVersion", device.protocolVersion)
            })
        }

        // Both sizes are Long and are sent as doubles for the same reason as createTime.
        override fun onFormatStorageCompleted(device: TicPodsDevice, success: Boolean, freeSpace: Long, totalSpace: Long) {
            sendEvent("onFormatStorageCompleted", Arguments.createMap().apply {
                putBoolean("success", success)
                putDouble("freeSpace", freeSpace.toDouble())
                putDouble("totalSpace", totalSpace.toDouble())
            })
        }

        // networkState and rsrp are raw ints from the device; no decoding happens on this side.
        override fun onNetworkStateReceived(device: TicPodsDevice, state: NetworkState) {
            sendEvent("onNetworkStateReceived", Arguments.createMap().apply {
                putInt("networkState", state.networkState)
                putInt("rsrp", state.rsrp)
                putBoolean("isNetworkEnable", state.isNetworkEnable)
            })
        }

        // iccid, imei and imsi are forwarded as plain strings in the event payload.
        override fun onNetworkInfoReceived(device: TicPodsDevice, info: NetworkInfo) {
            sendEvent("onNetworkInfoReceived", Arguments.createMap().apply {
                putInt("rsrp", info.rsrp)
                putString("iccid", info.iccid)
                putString("imei", info.imei)
                putString("imsi", info.imsi)
                putString("moduleModel", info.moduleModel)
            })
        }

        // serverType and serverRegion are sent as raw ints without any name mapping.
        override fun onNetworkServerInfoReceived(device: TicPodsDevice, info: NetworkServerInfo) {
            sendEvent("onNetworkServerInfoReceived", Arguments.createMap().apply {
                putInt("serverType", info.serverType)
                putString("url", info.url)
                putInt("uploadInterval", info.uploadInterval)
                putInt("serverRegion", info.serverRegion)
            })
        }

        override fun onNetworkServerSwitchCompleted(device: TicPodsDevice, success: Boolean) {
            sendEvent("onNetworkServerSwitchCompleted", Arguments.createMap().apply {
                putBoolean("success", success)
            })
        }

        // command and value are forwarded as strings; isChild tells JS which side reported them.
        override fun onCustomCommandReceived(device: TicPodsDevice, command: String, value: String?, isChild: Boolean) {
            sendEvent("onCustomCommandReceived", Arguments.createMap().apply {
                putString("command", command)
                putString("value", value)
                putBoolean("isChild", isChild)
            })
        }

        override fun onKeypressLong(device: TicPodsDevice) {
            sendEvent("onKeypressLong", Arguments.createMap().apply {
                putString("deviceId", device.deviceId)
            })
        }

        override fun onFileTransferResult(device: TicPodsDevice, result: Int) {
            sendEvent("onFileTransferResult", Arguments.createMap().apply {
                putInt("result", result)
            })
        }

        // charging and battery both come straight from the callback's parameters.
        override fun onCaseChargeChanged(device: TicPodsDevice, charging: Boolean, battery: Int) {
            sendEvent("onCaseChargeChanged", Arguments.createMap().apply {
                putBoolean("charging", charging)
                putInt("battery", battery)
            })
        }

        override fun onSysRestartResult(device: TicPodsDevice, value: String?) {
            sendEvent("onSysRestartResult", Arguments.createMap().apply {
                putString("value", value)
            })
        }

        // Only logged; JS gets no event for find-me results, and the findMe bridge method resolves
        // as soon as the command is dispatched.
        override fun onFindMeResult(device: TicPodsDevice, enable: Boolean) {
            Log.d("TicDeviceModule", "onFindMeResult enable=$enable deviceId=${device.deviceId}")
        }

        override fun onMicMuteResult(device: TicPodsDevice, muted: Boolean, isChild: Boolean) {
            sendEvent("onMicMuteResult", Arguments.createMap().apply {
                putBoolean("muted", muted)
                putBoolean("isChild", isChild)
            })
        }

        // Fires for every audio frame, so each call creates one map and one Base64 string on the
        // bridge.
        override fun onAudioDataReceived(device: TicPodsDevice, data: ByteArray, frameSize: Int, totalSize: Int, sampleRate: Int, channels: Int, isChild: Boolean) {
            sendEvent("onAudioDataReceived", Arguments.createMap().apply {
                putString("deviceId", device.deviceId)
                putInt("frameSize", frameSize)
                putInt("totalSize", totalSize)
                putInt("sampleRate", sampleRate)
                putInt("channels", channels)
                putBoolean("isChild", isChild)
                // 二进制音频通过 Base64 编码传递到 RN 侧
                putString("audioBase64", Base64.encodeToString(data, Base64.NO_WRAP))
            })
        }

        // This and the other empty overrides below drop their callbacks, so JS never sees these
        // updates until a sendEvent call is added.
        override fun onChildMicGainReceived(device: TicPodsDevice, info: MicGainInfo) {
        }

        override fun onEQModeChanged(device: TicPodsDevice, mode: Int) {
        }

        override fun onPlayStateChanged(device: TicPodsDevice, isPlaying: Boolean) {
        }

        override fun onVolumeChanged(device: TicPodsDevice, volume: Int) {
        }

        override fun onCallStateChanged(device: TicPodsDevice, isInCall: Boolean, callNumber: String?) {
        }

        override fun onSubDevicePaired(device: TicPodsDevice, success: Boolean) {
        }

        override fun onSubDeviceUnpaired(device: TicPodsDevice, success: Boolean) {
        }

        override fun onFactoryResetCompleted(device: TicPodsDevice, success: Boolean) {
        }

        override fun onButtonFunctionChanged(device: TicPodsDevice, left: Int, right: Int) {
        }

        override fun onANCModeChanged(device: TicPodsDevice, mode: Int) {
        }

        override fun onAIModeChanged(device: TicPodsDevice, success: Boolean) {
        }

        override fun onEdrMicResult(device: TicPodsDevice, enable: Boolean) {
        }

        override fun onRecordModeReceived(device: TicPodsDevice, mode: Int) {
        }

        override fun onBleNameReceived(device: TicPodsDevice, name: String?) {
        }

        override fun onMicGainReceived(device: TicPodsDevice, info: MicGainInfo) {
        }

        override fun onOffTimeReceived(device: TicPodsDevice, success: Boolean, minutes: Int) {
        }

        override fun onNetworkSwitchCompleted(device: TicPodsDevice, success: Boolean) {
        }

        override fun onChildStorageReceived(device: TicPodsDevice, info: StorageInfo) {
        }

        override fun onChildAuthSNReceived(device: TicPodsDevice, authSN: String?, labelSN: String?, bleMac: String?, wifiMac: String?) {
        }

        override fun onChildBluetoothNameReceived(device: TicPodsDevice, name: String?) {
        }

        override fun onChildFormatStorageCompleted(device: TicPodsDevice, success: Boolean, freeSpace: Long, totalSpace: Long) {
        }

        override fun onChildCallStateChanged(device: TicPodsDevice, isInCall: Boolean, callNumber: String?) {
        }

        override fun onChildFactoryResetCompleted(device: TicPodsDevice, success: Boolean) {
        }

        override fun onPairCompleted(device: TicPodsDevice, success: Boolean) {
        }

        // stage is forwarded as a free-form string; progress is widened to double.
        override fun onFileUploadProgress(device: TicPodsDevice, fileId: String, progress: Float, stage: String) {
            sendEvent("onFileUploadProgress", Arguments.createMap().apply {
                putString("fileId", fileId)
                putDouble("progress", progress.toDouble())
                putString("stage", stage)
            })
        }

        // errorMessage and ossUrl are passed through as given, with no null handling on this side.
        // fileSize is sent as an int.
        override fun onFileUploadToOssCompleted(device: TicPodsDevice, result: FileUploadResult) {
            sendEvent("onFileUploadToOssCompleted", Arguments.createMap().apply {
                putBoolean("success", result.success)
                putString("fileId", result.fileId)
                putString("localPath", result.localPath)
                putString("ossUrl", result.ossUrl)
                putString("errorMessage", result.errorMessage)
                putInt("fileSize", result.fileSize)
            })
        }

        // Streamed file bytes are discarded here; file contents reach JS only through the download
        // and upload events.
        override fun onFileStreamData(device: TicPodsDevice, fileId: String, data: ByteArray) {
        }

        // Unlike most callbacks, the device may be null here and it is not read.
        override fun onOtaProgress(device: TicPodsDevice?, progress: Float) {
            sendEvent("onOtaProgress", Arguments.createMap().apply {
                putDouble("progress", progress.toDouble())
            })
        }

        override fun onOtaCompleted(device: TicPodsDevice, success: Boolean, errorMessage: String?) {
            sendEvent("onOtaCompleted", Arguments.createMap().apply {
                putBoolean("success", success)
                putString("errorMessage", errorMessage)
            })
        }

        override fun onChildOtaProgress(device: TicPodsDevice, progress: Float) {
            sendEvent("onChildOtaProgress", Arguments.createMap().apply {
                putDouble("progress", progress.toDouble())
            })
        }

        override fun onChildOtaCompleted(device: TicPodsDevice, success: Boolean) {
            sendEvent("onChildOtaCompleted", Arguments.createMap().apply {
                putBoolean("success", success)
            })
        }

        // The 4G update progress is sent as two raw ints, step and value, without converting them
        // to names or fractions.
        override fun on4GOtaProgress(device: TicPodsDevice, progress: Module4GOtaProgress) {
            sendEvent("on4GOtaProgress", Arguments.createMap().apply {
                putInt("step", progress.step)
                putInt("value", progress.value)
            })
        }

        override fun on4GOtaCompleted(device: TicPodsDevice, success: Boolean) {
            sendEvent("on4GOtaCompleted", Arguments.createMap().apply {
                putBoolean("success", success)
            })
        }

        // stepIndex and totalSteps are sent as given. Their base, zero or one, is whatever the
        // callback provides.
        override fun onUnifiedOtaStepChanged(device: TicPodsDevice, step: OtaStep, stepIndex: Int, totalSteps: Int) {
            sendEvent("onUnifiedOtaStepChanged", Arguments.createMap().apply {
                putString("step", step.name)
                putInt("stepIndex", stepIndex)
                putInt("totalSteps", totalSteps)
            })
        }

    }

    /**
     * Used by listener callbacks and by bridge methods. A null params emits an event with no
     * payload, as onPodsScanFinished does.
     */
    private fun sendEvent(name: String, params: WritableMap?) {
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(name, params)
    }

    /**
     * Shared by the connectPods resolution and the onDeviceReady event, so JS receives the same
     * four keys in both places.
     */
    private fun mapFromDevice(device: TicPodsDevice): WritableMap = Arguments.createMap().apply {
        putString("deviceId", device.deviceId)
        putString("deviceName", device.deviceName)
        putString("macAddress", device.macAddress)
        putBoolean("has4GSupport", device.has4GSupport)
    }

    /**
     * Int stays an int, while Long and Float become doubles; 5L, for example, arrives as 5.0. Any
     * other non-null type, such as a nested map or a list, is stored as its toString text, so
     * listOf(1, 2) arrives as "[1, 2]".
     */
    internal fun mapFromAnyMap(value: Map<String, Any?>): WritableMap {
        val map = Arguments.createMap()
        for ((k, v) in value) {
            when (v) {
                is String -> map.putString(k, v)
                is Int -> map.putInt(k, v)
                is Long -> map.putDouble(k, v.toDouble())
                is Float -> map.putDouble(k, v.toDouble())
                is Double -> map.putDouble(k, v)
                is Boolean -> map.putBoolean(k, v)
                // A null value is kept as an explicit null, so the key still exists in the JS
                // object.
                null -> map.putNull(k)
                else -> map.putString(k, v.toString())
            }
        }
        return map
    }

    /**
     * Runs three steps in order: the platform initialization, the environment choice, then the
     * asynchronous token check. The promise is settled only inside the token callback unless one
     * of the synchronous steps throws.
     */
    @ReactMethod
    fun initialize(authToken: String, environment: String, promise: Promise) {
        try {
            // The cast fails with a ClassCastException if the context is not an Application. That
            // exception is caught below and rejected as INIT_ERROR.
            val application = reactApplicationContext.applicationContext as Application
            TicDevice.initialize(application)

            // Matching ignores case, so "SIT" and "sit" both select SIT. Any unrecognised value,
            // such as "dev", falls back to PRD.
            val env = when (environment.lowercase()) {
                "sit" -> ServerEnvironment.SIT
                "pre" -> ServerEnvironment.PRE
                else -> ServerEnvironment.PRD
            }
            TicDevice.setEnvironment(env)

            // A failed token check rejects with INITIALIZE_ERROR, while synchronous exceptions
            // reject with INIT_ERROR, so JS can tell which stage failed.
            TicDevice.setAuthToken(authToken) { success, error ->
                if (success) {
                    Log.i("TicDeviceModule", "setAuthToken success, podsEventListener attached")
                    // Attaching the listener only after a successful token check means callbacks
                    // from the manager before this point produce no JS events.
                    manager.podsEventListener = podsEventListener
                    promise.resolve(null)
                } else {
                    // Uses the error's text when it is non-blank, and otherwise a fixed message,
                    // so the rejection never carries an empty message.
                    val message = error?.toString()?.takeIf { it.isNotBlank() }
                        ?: "setAuthToken failed"
                    Log.e("TicDeviceModule", "setAuthToken failed: $message, rawError=$error")
                    promise.reject("INITIALIZE_ERROR", message)
                }
            }
        } catch (e: Exception) {
            promise.reject("INIT_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        try {
            Log.i("TicDeviceModule", "getDeviceInfo called")

            // The promise and this module are handed to DeviceInfoCallback, so settling the
            // promise happens there and not in this method.
            TicDevice.getDeviceInfo(DeviceInfoCallback(promise, this))
        } catch (e: Exception) {
            promise.reject("DEVICE_INFO_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun connectPods(mac: String, promise: Promise) {
        // race 防护：上一次 connectPods 尚未结束就被新的调用覆盖时，
        // 先把上一轮 Promise 以"已被新请求替换"拒绝掉。
        pendingConnectPromise?.let { stale ->
            Log.w("TicDeviceModule", "connectPods: stale pending detected before new attempt, releasing")
            // The stale promise is unregistered before it is rejected, so even if reject throws,
            // the new attempt below is recorded cleanly.
            pendingConnectPromise = null
            pendingConnectMac = null
            // A failure while rejecting the old promise is only logged and must not stop the new
            // connection attempt.
            try {
                stale.reject("CONNECT_ERROR", "前一轮 connectPods 请求被新的调用替换")
            } catch (e: Throwable) {
                Log.w("TicDeviceModule", "connectPods: release stale pending failed", e)
            }
        }
        // Registered before calling the manager, so a callback that arrives at once still finds
        // this promise pending.
        pendingConnectPromise = promise
        pendingConnectMac = mac

        try {
            manager.connectPods(mac, object : com.torsazo.ticdevice.callback.PodsConnectionCallback {
                override fun onConnected(device: TicPodsDevice) {
                    // The identity check fails once a newer connectPods or cancelConnectPods has
                    // replaced or cleared the promise. consumePendingConnect then checks the MAC
                    // and clears the pending state. For example, if connect A is followed by
                    // connect B, A's onConnected finds B's promise pending and disconnects A's
                    // device.
                    if (pendingConnectPromise !== promise || !consumePendingConnect(mac)) {
                        // 被 cancel / stale 的回调：把 SDK 侧的 device 主动断开
                        Log.i(
                            "TicDeviceModule",
                            "connectPods.onConnected ignored (cancelled or stale), requestedMac=$mac"
                        )
                        try {
                            // The manager is called directly, not the disconnectPods bridge
                            // method, so neither the dispatched flag nor the fallback timer is
                            // touched for this discarded device.
                            manager.disconnectPods(device)
                        } catch (e: Throwable) {
                            Log.w("TicDeviceModule", "connectPods.onConnected: disconnect stale device failed", e)
                        }
                        return
                    }
                    // 设置 currentDevice 供后续 startRecord 等方法使用，但不发送信号
                    // deviceReady 信号由 onDeviceReady 回调发送
                    disconnectPodsSdkDispatched = false
                    cancelDisconnectPodsFallback()
                    currentDevice = device
                    Log.i(
                        "TicDeviceModule",
                        "connectPods.onConnected resolved without onDeviceReady emit, waiting TicPodsEventListener.onDeviceReady, requestedMac=$mac, deviceId=${device.deviceId}"
                    )
                    // Resolving here does not mean the device is ready; JS still has to wait for
                    // the separate onDeviceReady event.
                    promise.resolve(mapFromDevice(device))
                }

                override fun onError(error: TicDeviceError) {
                    val code = error.code.toString()
                    val message = error.message
                    // Same ownership check as onConnected, but a stale error needs no cleanup
                    // because there is no device to disconnect.
                    if (pendingConnectPromise !== promise || !consumePendingConnect(mac)) {
                        // 被 cancel / stale 的连接错误：只记 log，不重复发 event（cancel 已发过 onConnectError）
                        Log.i(
                            "TicDeviceModule",
                            "connectPods.onError ignored (cancelled or stale), requestedMac=$mac code=$code"
                        )
                        return
                    }
                    // Emits the event before rejecting, so listeners and the awaiting caller both
                    // learn of the failure. An attempt superseded by a newer connectPods gets only
                    // its rejection, with no event.
                    sendEvent("onConnectError", Arguments.createMap().apply {
                        putString("code", code)
                        putString("message", message)
                        putString("mac", mac)
                    })
                    promise.reject("CONNECT_ERROR", message)
                }

                // Disconnections after connecting are handled through the listener's
                // onDeviceDisconnected, not through this callback.
                override fun onDisconnected(device: TicPodsDevice) {
                }
            })
        } catch (e: Exception) {
            // Clears the pending state only if it still belongs to this call, so a newer request
            // registered in between is left alone.
            if (pendingConnectPromise === promise) {
                pendingConnectPromise = null
                pendingConnectMac = null
            }
            promise.reject("CONNECT_ERROR", e.message, e)
        }
    }

    /**
     * 取消进行中的 connectPods 请求；若无则 no-op。
     */
    @ReactMethod
    fun cancelConnectPods(promise: Promise) {
        // Cancelling never disconnects a device directly. Clearing the pending promise makes a
        // later onConnected for that attempt fail its ownership check, and that callback then
        // disconnects the device.
        try {
            val hanging = pendingConnectPromise
            // Falls back to an empty mac in the event when none was recorded, so the key is always
            // a string.
            val hangingMac = pendingConnectMac ?: ""
            if (hanging == null) {
                Log.i("TicDeviceModule", "cancelConnectPods: no in-flight connect, no-op")
                promise.resolve(null)
                return
            }
            Log.i(
                "TicDeviceModule",
                "cancelConnectPods: cancel in-flight connectPods, mac=$hangingMac"
            )
            // Cleared before any other step, so callbacks racing with this cancel already see no
            // owner.
            pendingConnectPromise = null
            pendingConnectMac = null
            try {
                // Scanning is stopped as part of cancelling; a failure is logged and the cancel
                // continues.
                manager.stopScan()
            } catch (e: Throwable) {
                Log.w("TicDeviceModule", "cancelConnectPods: stopScan failed", e)
            }
            // The cancelled attempt's failure is reported with code "cancelled", which JS can tell
            // apart from device error codes.
            sendEvent("onConnectError", Arguments.createMap().apply {
                putString("code", "cancelled")
                putString("message", "connectPods cancelled by host")
                putString("mac", hangingMac)
            })
            try {
                hanging.reject("CONNECT_ERROR", "connectPods cancelled by host")
            } catch (e: Throwable) {
                Log.w("TicDeviceModule", "cancelConnectPods: reject pending failed", e)
            }
            // The caller's own promise resolves even when rejecting the cancelled promise threw.
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("CANCEL_CONNECT_ERROR", e.message, e)
        }
    }

    /**
     * 清空 pendingConnectPromise，返回 true 表示本调用方拥有该 promise 的"结算权"；
     * false 表示没有待结算的请求，或待结算请求的 MAC 与本次不一致。
     */
    private fun consumePendingConnect(requestedMac: String): Boolean {
        // Returns false without changes when nothing is pending. When the MACs differ it also
        // leaves the pending request untouched; if pending is "AA" and a callback for "BB" calls
        // this, "AA" stays pending.
        val promise = pendingConnectPromise ?: return false
        val activeMac = pendingConnectMac
        // MAC 校验：当前 pending 的 MAC 与本次回调请求的 MAC 必须一致才算领面（防止脏回调）
        if (activeMac != requestedMac) {
            return false
        }
        pendingConnectPromise = null
        pendingConnectMac = null
        return true
    }

    /**
     * Safe to call when nothing is scheduled; afterwards no fallback is pending and the field is
     * null.
     */
    private fun cancelDisconnectPodsFallback() {
        disconnectFallbackRunnable?.let { mainHandler.removeCallbacks(it) }
        disconnectFallbackRunnable = null
    }

    /**
     * 统一处理 SDK 真实回调 onDeviceDisconnected 或手动兜底触发的断开事件。
     * currentDevice 为 null 或 deviceId 不匹配时忽略；否则清空 currentDevice 并发送 onDeviceDisconnected 事件。
     *
     * wifiSessionActive=true 时跳过 currentDevice 清空，仅发送事件，等 WiFi 状态
     * 回到 CLOSED/FAILED/STOPPED 再正式清除。
     */
    private fun handleDeviceDisconnected(deviceId: String?, reason: String) {
        // Cancelled first, so a real callback arriving before the delay stops the fallback from
        // emitting a second event.
        cancelDisconnectPodsFallback()
        val current = currentDevice
        if (current == null) {
            // 已被本层处理过（手动兜底），或 currentDevice 尚未建立
            disconnectPodsSdkDispatched = false
            Log.i(
                "TicDeviceModule",
                "handleDeviceDisconnected: no active device, ignore stale callback deviceId=$deviceId reason=$reason"
            )
            return
        }
        // A null deviceId passes this check and is treated as the current device, while a
        // mismatched id is ignored and leaves both currentDevice and the dispatched flag
        // unchanged.
        if (deviceId != null && current.deviceId != deviceId) {
            Log.w(
                "TicDeviceModule",
                "handleDeviceDisconnected: active deviceId=${current.deviceId} != event deviceId=$deviceId, ignore"
            )
            return
        }
        if (wifiSessionActive) {
            // WiFi 会话中：不清 currentDevice、不复位 disconnectPodsSdkDispatched，仍把事件透传给 JS 层。
            Log.i(
                "TicDeviceModule",
                "handleDeviceDisconnected during WiFi session, keeping currentDevice (reason=$reason deviceId=${current.deviceId})"
            )
            sendEvent("onDeviceDisconnected", Arguments.createMap().apply {
                // Reports the event's id when present and otherwise the current device's, so JS
                // always receives a deviceId.
                putString("deviceId", deviceId ?: current.deviceId)
                putString("reason", reason)
            })
            return
        }
        // currentDevice is cleared before the event is emitted, so any JS command issued in
        // reaction to the event already finds no device.
        currentDevice = null
        disconnectPodsSdkDispatched = false
        sendEvent("onDeviceDisconnected", Arguments.createMap().apply {
            putString("deviceId", deviceId ?: current.deviceId)
            putString("reason", reason)
        })
    }

    /**
     * 兜底：派发 SDK disconnectPods 后启动 2s 延时，若届时 currentDevice 仍在且 deviceId 匹配，
     * 手动触发 handleDeviceDisconnected。
     */
    private fun scheduleDisconnectPodsFallback(device: TicPodsDevice) {
        // Replaces any earlier timer, so at most one fallback is pending at a time.
        cancelDisconnectPodsFallback()
        val targetDeviceId = device.deviceId
        val runnable = Runnable {
            // Clears the stored runnable as soon as it runs, so a later cancel does not try to
            // remove a callback that has already run.
            disconnectFallbackRunnable = null
            // A null currentDevice means the real disconnect callback or release got there first,
            // so nothing is emitted.
            val active = currentDevice ?: return@Runnable
            // If a different device connected in the meantime, the fallback must not disconnect
            // it, so it stops here.
            if (active.deviceId != targetDeviceId) return@Runnable
            Log.w(
                "TicDeviceModule",
                "disconnectPods fallback: SDK onDeviceDisconnected not invoked within 2000ms, manually emit event, deviceId=$targetDeviceId"
            )
            // Reported with the reason "MANUAL_DISCONNECT", which lets JS tell a fallback event
            // apart from one carrying a DisconnectReason name.
            handleDeviceDisconnected(targetDeviceId, "MANUAL_DISCONNECT")
        }
        disconnectFallbackRunnable = runnable
        // Runs on the main looper after DISCONNECT_PODS_FALLBACK_DELAY_MS, no matter which thread
        // called disconnectPods.
        mainHandler.postDelayed(runnable, DISCONNECT_PODS_FALLBACK_DELAY_MS)
    }

    /**
     * 断开设备 - 向 SDK 派发 disconnectPods。
     *
     * 幂等：
     * - currentDevice 为 null：no-op。
     * - SDK 已派发但尚未回调（disconnectPodsSdkDispatched=true）：直接 resolve，不再派发。
     * - 首次派发：保留 currentDevice，等待 SDK onDeviceDisconnected 回调再清空。
     *
     * 兜底：SDK 派发后 2s 若 onDeviceDisconnected 未到达，手动触发 handleDeviceDisconnected。
     */
    @ReactMethod
    fun disconnectPods(promise: Promise) {
        try {
            // Cleared before anything else, so the coming disconnect event or fallback clears
            // currentDevice instead of keeping it for a WiFi session.
            wifiSessionActive = false
            val device = currentDevice
            if (device == null) {
                // currentDevice 已被断开回调清空，或从未建立
                promise.resolve(null)
                return
            }
            if (disconnectPodsSdkDispatched) {
                // SDK 已派发 disconnect，忽略重复调用，保持幂等，不派发第二次
                Log.i(
                    "TicDeviceModule",
                    "disconnectPods: SDK disconnect already dispatched, waiting for onDeviceDisconnected, deviceId=${device.deviceId}"
                )
                promise.resolve(null)
                return
            }
            // 首次派发：不在此处清空 currentDevice，等待 SDK onDeviceDisconnected 回调
            disconnectPodsSdkDispatched = true
            try {
                manager.disconnectPods(device)
            } catch (e: Exception) {
                // Reset on failure, so the next disconnectPods dispatches again instead of waiting
                // for a callback that will not come.
                disconnectPodsSdkDispatched = false
                throw e
            }
            Log.i(
                "TicDeviceModule",
                "disconnectPods: SDK disconnect dispatched, waiting for onDeviceDisconnected, deviceId=${device.deviceId}"
            )
            // Scheduled only after a dispatch that did not throw. The promise resolves without
            // waiting for the actual disconnection.
            scheduleDisconnectPodsFallback(device)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DISCONNECT_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun startPodsScan(promise: Promise) {
        // Results arrive as onDeviceDiscovered events and then onPodsScanFinished; the promise
        // resolves once the scan has been started.
        try { manager.scan(DeviceType.PODS); promise.resolve(null) }
        catch (e: Exception) { promise.reject("SCAN_ERROR", e.message, e) }
    }

    @ReactMethod
    fun stopPodsScan(promise: Promise) {
        try {
            Log.d("TicDeviceModule", "stopPodsScan called")

            // Only stops scanning; an existing connection is left alone.
            manager.stopScan(); promise.resolve(null)
        }
        catch (e: Exception) { promise.reject("STOP_SCAN_ERROR", e.message, e) }
    }

    /**
     * The outcome reaches JS through the onBindWithServerCompleted event, not through this
     * promise.
     */
    @ReactMethod
    fun bindDeviceWithServer(sn: String, name: String, timeZone: Double, deviceMac: String, promise: Promise) {
        try {
            val device = currentDevice
            if (device == null) {
                promise.reject("NO_DEVICE", "未连接设备，无法绑定")
                return
            }
            // timeZone is truncated toward zero, so 5.5 becomes 5 and -3.5 becomes -3.
            device.bindDeviceWithServer(sn, name, timeZone.toInt(), deviceMac)
            promise.resolve(null)
        }
        catch (e: Exception) { promise.reject("BIND_ERROR", e.message, e) }
    }

    @ReactMethod
    fun startRecord(promise: Promise) {
        // With no device the call is skipped and the promise still resolves, unlike the guarded
        // commands that reject with NO_DEVICE. State changes arrive as onRecordStateChanged
        // events.
        try { currentDevice?.startRecord(); promise.resolve(null) }
        catch (e: Exception) { promise.reject("START_RECORD_ERROR", e.message, e) }
    }

    @ReactMethod
    fun stopRecord(promise: Promise) {
        try { currentDevice?.stopRecord(); promise.resolve(null) }
        catch (e: Exception) { promise.reject("STOP_RECORD_ERROR", e.message, e) }
    }

    @ReactMethod
    fun getFileList(promise: Promise) {
        // The list itself arrives as an onFileListReceived event.
        try { currentDevice?.getFileList(); promise.resolve(null) }
        catch (e: Exception) { promise.reject("GET_FILE_LIST_ERROR", e.message, e) }
    }

    @ReactMethod
    fun downloadFile(fileId: String, useWifi: Boolean, promise: Promise) {
        try {
            Log.i(
                "TicDeviceModule",
                "downloadFile called fileId=$fileId useWifi=$useWifi hasDevice=${currentDevice != null}"
            )

            // Resolving here does not mean the download finished. Progress and completion arrive
            // as onFileDownloadProgress and onFileDownloadCompleted events, and when no device is
            // connected nothing is sent.
            currentDevice?.downloadFile(fileId, useWifi)
            promise.resolve(null)
        }
        catch (e: Exception) {
            Log.e(
                "TicDeviceModule",
                "downloadFile failed fileId=$fileId useWifi=$useWifi",
                e
            )
            promise.reject("DOWNLOAD_FILE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun stopDownloadFile(promise: Promise) {
        // Same pattern as downloadFile: with no device the call is skipped and the promise still
        // resolves.
        try { currentDevice?.stopDownloadFile(); promise.resolve(null) }
        catch (e: Exception) { promise.reject("STOP_DOWNLOAD_FILE_ERROR", e.message, e) }
    }

    @ReactMethod
    fun deleteFile(fileId: String, promise: Promise) {
        // The outcome arrives as an onFileDeleteCompleted event carrying a success flag.
        try { currentDevice?.deleteFile(fileId); promise.resolve(null) }
        catch (e: Exception) { promise.reject("DELETE_FILE_ERROR", e.message, e) }
    }

    @ReactMethod
    fun switchWifi(on: Boolean, promise: Promise) {
        try {
            // 切到 ON 即标活跃，直到 WiFi 状态回调为 CLOSED/FAILED/STOPPED 才清除；
            // 切到 OFF 不在此处直接清除
            if (on) wifiSessionActive = true
            Log.i(
                "TicDeviceModule",
                "switchWifi(on=$on) wifiSessionActive=$wifiSessionActive hasDevice=${currentDevice != null}"
            )

            // The flag above is set even when no device is connected and no switch is sent.
            currentDevice?.switchWifi(on)
            promise.resolve(null)
        } catch (e: Exception) { promise.reject("SWITCH_WIFI_ERROR", e.message, e) }
    }

    @ReactMethod
    fun queryBattery(promise: Promise) {
        // Levels arrive as an onBatteryUpdated event.
        try { currentDevice?.queryBattery(); promise.resolve(null) }
        catch (e: Exception) { promise.reject("QUERY_BATTERY_ERROR", e.message, e) }
    }

    @ReactMethod
    fun queryStorage(promise: Promise) {
        // Figures arrive as an onStorageInfoReceived event.
        try { currentDevice?.queryStorage(); promise.resolve(null) }
        catch (e: Exception) { promise.reject("QUERY_STORAGE_ERROR", e.message, e) }
    }

    @ReactMethod
    fun formatStorage(includeChild: Boolean, promise: Promise) {
        try {
            val device = currentDevice
            if (device == null) {
                promise.reject("NO_DEVICE", "未连接设备，无法格式化存储")
                return
            }
            // The outcome, with the new free and total space, arrives as an
            // onFormatStorageCompleted event.
            device.formatStorage(includeChild)
            promise.resolve(null)
        } catch (e: Exception) { promise.reject("FORMAT_STORAGE_ERROR", e.message, e) }
    }

    @ReactMethod
    fun queryVersion(promise: Promise) {
        // Version fields are read from the device object in the onVersionReceived event.
        try { currentDevice?.queryVersion(); promise.resolve(null) }
        catch (e: Exception) { promise.reject("QUERY_VERSION_ERROR", e.message, e) }
    }

    @ReactMethod
    fun queryChildVersion(promise: Promise) {
        try {
            Log.d("TicDeviceModule", "queryChildVersion called")

            // The reply arrives as an onChildVersionReceived event.
            currentDevice?.queryChildVersion(); promise.resolve(null)
        }
        catch (e: Exception) { promise.reject("QUERY_CHILD_VERSION_ERROR", e.message, e) }
    }

    @ReactMethod
    fun queryDetailInfo(promise: Promise) {
        // The reply arrives as an onDetailInfoReceived event.
        try { currentDevice?.queryDetailInfo(); promise.resolve(null) }
        catch (e: Exception) { promise.reject("QUERY_DETAIL_INFO_ERROR", e.message, e) }
    }

    @ReactMethod
    fun queryAuthSN(promise: Promise) {
        // The reply arrives as an onAuthSNReceived event.
        try { currentDevice?.queryAuthSN(); promise.resolve(null) }
        catch (e: Exception) { promise.reject("QUERY_AUTH_SN_ERROR", e.message, e) }
    }

    @ReactMethod
    fun unbindDeviceWithServer(sn: String, clearHistory: Boolean, promise: Promise) {
        try {
            val device = currentDevice
            if (device == null) {
                promise.reject("NO_DEVICE", "未连接设备，无法解绑")
                return
            }
            // The outcome arrives as an onUnbindWithServerCompleted event.
            device.unbindDeviceWithServer(sn, clearHistory)
            promise.resolve(null)
        }
        catch (e: Exception) { promise.reject("UNBIND_ERROR", e.message, e) }
    }

    @ReactMethod
    fun queryNetworkState(promise: Promise) {
        try {
            val device = currentDevice
            // Devices without 4G support are never queried, so JS gets a resolved promise but no
            // onNetworkStateReceived event.
            if (device != null && device.has4GSupport) {
                device.queryNetworkState()
            }
            promise.resolve(null)
        } catch (e: Exception) { promise.reject("QUERY_NETWORK_STATE_ERROR", e.message, e) }
    }

    @ReactMethod
    fun checkOtaUpdate(promise: Promise) {
        // The outcome arrives as an onOtaCheckResult event.
        try { currentDevice?.checkOtaUpdate(); promise.resolve(null) }
        catch (e: Exception) { promise.reject("CHECK_OTA_UPDATE_ERROR", e.message, e) }
    }

    @ReactMethod
    fun startCaseOta(promise: Promise) {
        try {
            val device = currentDevice
            if (device == null) {
                promise.reject("NO_DEVICE", "未连接设备，无法升级充电仓")
                return
            }
            // The promise resolves once the update has been started, not when it finishes.
            device.startCaseOta()
            promise.resolve(null)
        } catch (e: Exception) { promise.reject("START_CASE_OTA_ERROR", e.message, e) }
    }

    @ReactMethod
    fun startPodsOta(promise: Promise) {
        try {
            val device = currentDevice
            if (device == null) {
                promise.reject("NO_DEVICE", "未连接设备，无法升级耳机")
                return
            }
            device.startPodsOta()
            promise.resolve(null)
        } catch (e: Exception) { promise.reject("START_PODS_OTA_ERROR", e.message, e) }
    }

    @ReactMethod
    fun cancelOta(promise: Promise) {
        // Like the other unguarded commands, this resolves even when no device is connected.
        try { currentDevice?.cancelOta(); promise.resolve(null) }
        catch (e: Exception) { promise.reject("CANCEL_OTA_ERROR", e.message, e) }
    }

    @ReactMethod
    fun cancelChildOta(promise: Promise) {
        try { currentDevice?.cancelChildOta(); promise.resolve(null) }
        catch (e: Exception) { promise.reject("CANCEL_CHILD_OTA_ERROR", e.message, e) }
    }

    /** 统一 OTA 需要原生侧 OtaCheckResult，当前桥接未暴露该对象，因此直接拒绝。 */
    @ReactMethod
    fun startUnifiedOta(promise: Promise) {
        promise.reject(
            "UNSUPPORTED",
            "startUnifiedOta 需要原生侧 OtaCheckResult 参数，当前桥接未暴露该对象"
        )
    }

    @ReactMethod
    fun cancelUnifiedOta(promise: Promise) {
        try { currentDevice?.cancelUnifiedOta(); promise.resolve(null) }
        catch (e: Exception) { promise.reject("CANCEL_UNIFIED_OTA_ERROR", e.message, e) }
    }

    @ReactMethod
    fun sysRestart(promise: Promise) {
        try {
            val device = currentDevice
            if (device == null) {
                promise.reject("NO_DEVICE", "未连接设备，无法重启")
                return
            }
            device.sysRestart()
            promise.resolve(null)
        } catch (e: Exception) { promise.reject("SYS_RESTART_ERROR", e.message, e) }
    }

    @ReactMethod
    fun findMe(enable: Boolean, promise: Promise) {
        try {
            val device = currentDevice
            if (device == null) {
                promise.reject("NO_DEVICE", "未连接设备，无法查找设备")
                return
            }
            device.findMe(enable)
            promise.resolve(null)
        } catch (e: Exception) { promise.reject("FIND_ME_ERROR", e.message, e) }
    }

    @ReactMethod
    fun switchMicMute(mute: Boolean, promise: Promise) {
        try {
            val device = currentDevice
            if (device == null) {
                promise.reject("NO_DEVICE", "未连接设备，无法切换麦克风静音")
                return
            }
            // The second argument is always passed as true from this bridge. The result comes back
            // as an onMicMuteResult event.
            device.switchMicMute(mute, true)
            promise.resolve(null)
        } catch (e: Exception) { promise.reject("SWITCH_MIC_MUTE_ERROR", e.message, e) }
    }

    @ReactMethod
    fun getAutoTranscribeEnabled(promise: Promise) {
        try {
            // AutoTranscribeEnabledCallback receives the promise and settles it. Only a
            // synchronous exception is rejected here.
            TicDevice.getAutoTranscribeEnabled(AutoTranscribeEnabledCallback(promise))
        } catch (e: Exception) { promise.reject("getAutoTranscribeEnabled_failed", e.message, e) }
    }

    @ReactMethod
    fun setAutoTranscribeEnabled(enabled: Boolean, promise: Promise) {
        try {
            // The requested value is passed to the callback together with the promise.
            TicDevice.setAutoTranscribeEnabled(enabled, SetAutoTranscribeEnabledCallback(promise, enabled))
        } catch (e: Exception) { promise.reject("setAutoTranscribeEnabled_failed", e.message, e) }
    }

    @ReactMethod
    fun release(promise: Promise) {
        try {
            wifiSessionActive = false
            // The fallback timer is cancelled before the manager is released, so it cannot fire
            // afterwards and emit a disconnect for a released device.
            cancelDisconnectPodsFallback()
            disconnectPodsSdkDispatched = false
            // If this throws, currentDevice is not cleared and the promise rejects with
            // RELEASE_ERROR.
            manager.release()
            currentDevice = null
            promise.resolve(null)
        } catch (e: Exception) { promise.reject("RELEASE_ERROR", e.message, e) }
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Event listener registration is handled by React Native
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Event listener removal is handled by React Native
    }

    /**
     * DISCONNECT_PODS_FALLBACK_DELAY_MS sets how long scheduleDisconnectPodsFallback waits;
     * changing it shifts when the MANUAL_DISCONNECT event fires.
     */
    companion object {
        private const val LOG_TAG = "TicDeviceModule"
        /** disconnectPods 后 SDK 若未回调 onDeviceDisconnected 的兜底延迟 */
        private const val DISCONNECT_PODS_FALLBACK_DELAY_MS = 2000L
    }
}
