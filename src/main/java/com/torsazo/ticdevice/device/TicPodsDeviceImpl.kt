/*
 * Represents one earbuds-type BLE device to the rest of the app by wrapping an NvEasyBleDevice and
 * forwarding most commands to a shared TicPodsAdapter, with the device's MAC address as the key.
 * Identity and capability fields are read from the BLE device once, at construction. Battery,
 * version, connection and network fields are plain mutable properties that other code fills in.
 * Nearly every method is a one-line delegation that returns nothing. The exception is the awaited
 * mic-mute call: it queues a pending entry under a lock and sends the command, then is settled
 * either by handleMicMuteAck in FIFO order or by a timeout on the main looper, and every callback
 * is posted to the main thread.
 */
package com.torsazo.ticdevice.device

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicPodsDevice
import com.torsazo.ticdevice.adapter.TicPodsAdapter
import com.torsazo.ticdevice.model.ChildTarget
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.FileUploadResumeState
import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.model.RecordState
import com.torsazo.ticdevice.util.TicLogger
import com.nveasy.ble.NvEasyBleManager
import com.nveasy.ble.data.NvEasyBleDevice

class TicPodsDeviceImpl(
    private val context: Context,
    private val adapter: TicPodsAdapter,
    private val nvDevice: NvEasyBleDevice
) : TicPodsDevice {

    /**
     * deviceId and macAddress are both taken from nvDevice.mac, so they always hold the same
     * string, and every adapter call below routes by that value.
     */
    override val deviceId: String = nvDevice.mac
    /**
     * A BLE device that reports no name shows as "Unknown" rather than null, so callers never need
     * a null check on deviceName.
     */
    override val deviceName: String = nvDevice.name ?: "Unknown"
    override val deviceType: DeviceType = DeviceType.PODS
    override val macAddress: String = nvDevice.mac
    /**
     * These status fields start at 0, null, empty or false, and no method in this class assigns
     * them, so they keep those defaults until outside code sets them from device responses.
     */
    override var batteryLevel: Int = 0
    override var serialNumber: String? = null
    override var firmwareVersion: String = ""
    override var hardwareVersion: String = ""
    override var isConnected: Boolean = false

    override var rssi: Int = 0
    /**
     * Capability flags and the protocol version are read once, when the object is built; an
     * ability the BLE device reports later is not reflected here.
     */
    override val hasChildSupport: Boolean = nvDevice.hasAbility(NvEasyBleManager.ABILITY_CHILD)
    /**
     * Unlike the flags around it, this getter asks nvDevice on every read, so it follows the child
     * device connecting and disconnecting.
     */
    override val isChildConnected: Boolean get() = nvDevice.childDevice != null
    override val protocolVersion: Int = nvDevice.protocolVersion
    override val has4GSupport: Boolean = nvDevice.hasAbility(NvEasyBleManager.ABILITY_4G)

    /** 左耳机 MAC 地址 */
    override var leftEarphoneMac: String? = nvDevice.childDevice?.mac
    /** 右耳机 MAC 地址 */
    override var rightEarphoneMac: String? = null
    /** 左耳机电量 */
    override var leftBatteryLevel: Int = 0
    /** 右耳机电量 */
    override var rightBatteryLevel: Int = 0
    /** 充电仓电量 */
    override var caseBatteryLevel: Int = 0
    /** 子设备（耳机/充电仓）固件版本 */
    override var childFirmwareVersion: String? = null
    /** 子设备（耳机/充电仓）硬件版本 */
    override var childHardwareVersion: String? = null
    /** 左耳机连接状态 */
    override var isLeftConnected: Boolean = false
    /** 右耳机连接状态 */
    override var isRightConnected: Boolean = false

    /** 设备是否已与当前用户绑定 */
    override var isBound: Boolean = nvDevice.hasState(NvEasyBleManager.STATE_BOUND)

    /** EDR 经典蓝牙地址 */
    override var edrAddress: String? = null
    /** EDR 经典蓝牙连接状态 */
    override var isEdrConnected: Boolean = false
    /** 4G 通信模组型号 */
    override var moduleModel: String? = null

    /** 录音状态 */
    var recordState: RecordState = RecordState.IDLE
        /**
         * Only updateRecordState can change recordState; startRecord, stopRecord and the
         * pause/resume methods do not touch it.
         */
        private set
    /**
     * Stores the state that callers pass in and sends nothing to the device.
     */
    fun updateRecordState(state: RecordState) {
        recordState = state
    }

    override fun startRecord() {
        adapter.startRecord(macAddress, true)
    }

    override fun stopRecord() {
        adapter.stopRecord(macAddress)
    }

    override fun getFileList() {
        adapter.getFileList(macAddress)
    }

    override fun stopDownloadFile() {
        adapter.stopDownloadFile(macAddress)
    }

    override fun deleteFile(fileId: String) {
        // A non-numeric fileId makes the method return before any command is sent, so a bad id is
        // dropped silently. The adapter call gets an empty file name, unlike deleteDeviceFile,
        // which passes one.
        adapter.deleteDeviceFile(macAddress, fileId.toIntOrNull() ?: return, "")
    }

    override fun switchWifi(on: Boolean) {
        adapter.switchWifi(macAddress, on)
    }

    override fun queryBattery() {
        adapter.queryBattery(macAddress)
    }

    override fun queryStorage() {
        adapter.queryStorage(macAddress)
    }

    override fun startCaseOta() {
        adapter.startCaseOta(macAddress)
    }

    override fun cancelOta() {
        adapter.cancelOta(macAddress)
    }

    override fun checkOtaUpdate() {
        adapter.checkOtaUpdate(macAddress)
    }

    override fun checkCaseOtaUpdate() { adapter.checkCaseOtaUpdate(macAddress) }
    override fun checkPodsOtaUpdate() { adapter.checkPodsOtaUpdate(macAddress) }
    override fun check4GModuleOtaUpdate() { adapter.check4GModuleOtaUpdate(macAddress) }

    override fun startUnifiedOta(checkResult: OtaCheckResult) {
        adapter.startUnifiedOta(macAddress, checkResult)
    }

    override fun cancelUnifiedOta() {
        // This is the only call that passes no MAC address, so it does not target this device by
        // address the way the other calls do.
        adapter.cancelUnifiedOta()
    }

    override fun queryNetworkState() {
        adapter.queryNetworkState(macAddress)
    }

    override fun queryNetworkInfo() {
        adapter.queryNetworkInfo(macAddress)
    }

    override fun queryNetworkServerInfo() {
        adapter.queryNetworkServerInfo(macAddress)
    }

    override fun switchNetworkServer(serverType: Int) {
        adapter.switchNetworkServer(macAddress, serverType)
    }

    override fun start4GModuleOta(otaUrl: String) {
        adapter.start4GModuleOta(macAddress, otaUrl)
    }

    override fun stop4GModuleOta() {
        adapter.stop4GModuleOta(macAddress)
    }

    override fun startPodsOta() {
        adapter.startPodsOta(macAddress)
    }

    override fun cancelChildOta() {
        adapter.cancelChildOta(macAddress)
    }

    override fun queryAuthSN() {
        adapter.queryAuthSN(macAddress)
    }

    override fun queryDetailInfo() {
        adapter.queryDetailInfo(macAddress)
    }

    override fun queryVersion() {
        adapter.queryVersion(macAddress)
    }

    override fun formatStorage(isChildDevice: Boolean) {
        adapter.formatStorage(macAddress, isChildDevice)
    }

    override fun downloadFile(fileId: String, useWifi: Boolean, resumeState: FileUploadResumeState?) {
        // Unlike deleteFile, a non-numeric id is not rejected here; "abc" becomes file number 0
        // and the download request is still sent, while "12" becomes 12.
        val fileSn = fileId.toIntOrNull() ?: 0
        adapter.downloadFile(macAddress, fileSn, useWifi, resumeState)
    }

    override fun sysRestart() {
        // The restart goes out as the generic custom command "sys_restart" with an empty value,
        // not as a dedicated adapter method.
        adapter.sendCustomCommand(macAddress, "sys_restart", "")
    }

    override fun queryChildBattery() {
        adapter.queryChildBattery(macAddress)
    }

    override fun queryChildVersion() {
        adapter.queryChildVersion(macAddress)
    }

    fun pauseRecord() {
        adapter.pauseRecord(macAddress)
    }

    fun resumeRecord() {
        adapter.resumeRecord(macAddress)
    }

    fun syncTime() {
        adapter.syncTime(macAddress)
    }

    fun startOta(firmwarePath: String) {
        // Shares the adapter's startOta path with startChildOta; the two differ only in the final
        // flag, false here and true for the child.
        adapter.startOta(macAddress, firmwarePath, false)
    }

    fun pairClassicBluetooth()  {
        // If edrAddress is still null the call does nothing, so something must set it before
        // pairing.
        edrAddress?.let {
            adapter.pairClassicBluetooth(macAddress, it)
        }
    }

    fun queryEdrStatus() {
        adapter.queryEdrStatus(macAddress)
    }

    fun switchNetwork(enable: Boolean) {
        adapter.switchNetwork(macAddress, enable)
    }

    fun startChildOta(target: ChildTarget, firmwarePath: String) {
        // Uses the same startOta path as the main device, with the flag set to true.
        adapter.startOta(macAddress, firmwarePath, true)
    }

    fun queryChildEdr()  {
        adapter.queryChildEdr(macAddress)
    }

    fun queryChildBluetoothName() {
        adapter.queryChildBluetoothName(macAddress)
    }

    fun setChildBluetoothName(name: String) {
        adapter.setChildBluetoothName(macAddress, name)
    }

    fun queryChildStorage() {
        adapter.queryChildDeviceStorage(macAddress)
    }

    fun formatChildStorage() {
        adapter.formatChildStorage(macAddress)
    }

    fun childFactoryReset() {
        adapter.childFactoryReset(macAddress)
    }

    fun queryChildAuthSN() {
        adapter.queryChildAuthSN(macAddress)
    }

    fun setChildMicGain(mode: Int, mic1Gain: Int, mic2Gain: Int)  {
        adapter.setChildMicGain(macAddress, mode, mic1Gain, mic2Gain)
    }

    fun queryChildMicGain(mode: Int) {
        adapter.queryChildMicGain(macAddress, mode)
    }

    fun queryBluetoothName() {
        adapter.queryBluetoothName(macAddress)
    }

    fun setBluetoothName(name: String) {
        adapter.setBluetoothName(macAddress, name)

    }

    fun queryBleName() {
        adapter.queryBleName(macAddress)
    }

    fun setBleName(name: String) {
        adapter.setBleName(macAddress, name)

    }

    fun deleteDeviceFile(fileSn: Int, fileName: String) {
        adapter.deleteDeviceFile(macAddress,fileSn, fileName)
    }

    fun unbindDevice(cleanParams: Boolean, formatFlash: Boolean) {
        adapter.unbindDevice(macAddress, cleanParams, formatFlash)
    }

    override fun bindDeviceWithServer(sn: String, name: String, timeZone: Int, deviceMac: String) {
        adapter.bindDeviceWithServer(macAddress, sn, name, timeZone, deviceMac)
    }

    override fun unbindDeviceWithServer(sn: String, clearHistory: Boolean) {
        adapter.unbindDeviceWithServer(macAddress, sn, clearHistory)
    }

    fun setOffTime(minutes: Int) {
        adapter.setOffTime(macAddress, minutes)
    }

    fun queryOffTime()  {
        adapter.queryOffTime(macAddress)
    }

    fun setMicGain(mode: Int, mic1Gain: Int, mic2Gain: Int)  {
        adapter.setMicGain(macAddress, mode, mic1Gain, mic2Gain)
    }

    fun queryMicGain(mode: Int) {
        adapter.queryMicGain(macAddress, mode)
    }

    fun switchAIMode(mode: Int) {
        adapter.switchAIMode(macAddress, mode)
    }

    fun bindDevice() {
        adapter.bindDevice(macAddress)
    }

    fun factoryReset() {
        adapter.factoryReset(macAddress)
    }

    /**
     * The record-control methods for the child device default mode to 0 when the caller passes
     * none.
     */
    fun startChildRecord(mode: Int = 0) {
        adapter.startChildRecord(macAddress, mode)
    }

    fun stopChildRecord(mode: Int = 0) {
        adapter.stopChildRecord(macAddress, mode)
    }

    fun pauseChildRecord(mode: Int = 0) {
        adapter.pauseChildRecord(macAddress, mode)
    }

    fun resumeChildRecord(mode: Int = 0) {
        adapter.resumeChildRecord(macAddress, mode)
    }

    fun sendCustomCommand(command: String, value: String) {
        adapter.sendCustomCommand(macAddress, command, value)
    }

    fun sendChildCustomCommand(command: String, value: String) {
        adapter.sendChildCustomCommand(macAddress, command, value)
    }

    fun queryCallState()  {
        adapter.queryCallState(macAddress)
    }

    fun queryChildCallState() {
        adapter.queryChildCallState(macAddress)
    }

    fun setVolume(value: Int) {
        adapter.setVolume(macAddress, value)
    }

    fun setPlayState(playing: Boolean) {
        adapter.setPlayState(macAddress, playing)
    }

    fun setANCMode(mode: Int) {
        adapter.setANCMode(macAddress, mode)
    }

    fun setEQMode(mode: Int) {
        adapter.setEQMode(macAddress, mode)
    }

    fun startFindDevice() {
        // The first flag starts (true) or stops (false) the search, and the second chooses the
        // child device (true) or the main device (false), as the four find methods show.
        adapter.findDevice(macAddress, true, false)
    }

    fun stopFindDevice() {
        adapter.findDevice(macAddress, false, false)
    }

    fun startFindChildDevice()  {
        adapter.findDevice(macAddress, true, true)
    }

    fun stopFindChildDevice() {
        adapter.findDevice(macAddress, false, true)
    }

    fun switchEdrMic(enable: Boolean) {
        TicLogger.d("switchEdrMic: enable=$enable")
        // The EDR microphone is toggled on the child device through the custom command "mic_ctrl",
        // with "1" for on and "0" for off.
        adapter.sendChildCustomCommand(macAddress, "mic_ctrl", if (enable) "1" else "0")
    }

    /**
     * 设置麦克风静音
     * @param mute true: 静音, false: 取消静音
     * @param isChildDevice true: 发给子设备, false: 发给主设备
     */
    override fun switchMicMute(mute: Boolean, isChildDevice: Boolean) {
        TicLogger.d("switchMicMute: mute=$mute, isChild=$isChildDevice")
        // Encodes the mute flag as the same "1"/"0" value that the awaited overload stores for
        // matching acks.
        val paramValue = if (mute) "1" else "0"
        if (isChildDevice) {
            adapter.sendChildCustomCommand(macAddress, "mic_mute", paramValue)
        } else {
            adapter.sendCustomCommand(macAddress, "mic_mute", paramValue)
        }
    }

    /**
     * 等待设备返回 mic_mute 结果的版本。
     *
     * 用 FIFO 队列存放 (token, sentValue, callback)；handleMicMuteAck(value) 按顺序与发送时
     * enqueue 的条目配对，超时未配对的条目以 null 回调。
     */
    private data class PendingMicMute(
        val token: Any,
        val sentValue: String,
        val callback: (Boolean?) -> Unit
    )

    /**
     * Holds one entry per awaited mic-mute request, in send order. Ack handling and the timeout
     * can run on different threads, so every read and write goes through pendingMicMutesLock.
     */
    private val pendingMicMutes = ArrayDeque<PendingMicMute>()
    private val pendingMicMutesLock = Any()
    /**
     * Bound to the main looper, so timeouts and every mic-mute callback run on the main thread
     * whichever thread supplied the ack.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun switchMicMute(
        mute: Boolean,
        isChildDevice: Boolean,
        timeoutMs: Long,
        callback: (Boolean?) -> Unit
    ) {
        TicLogger.d("switchMicMute(await): mute=$mute, isChild=$isChildDevice, timeoutMs=$timeoutMs")
        val sent = if (mute) "1" else "0"
        /**
         * A fresh Any gives each request an identity of its own, so the timeout can find its exact
         * entry even if two requests sent the same value.
         */
        val token = Any()
        val pending = PendingMicMute(token, sent, callback)
        /**
         * The entry is queued before the command is sent, so an ack that arrives very quickly
         * still finds something to pair with.
         */
        synchronized(pendingMicMutesLock) { pendingMicMutes.add(pending) }

        if (isChildDevice) {
            adapter.sendChildCustomCommand(macAddress, "mic_mute", sent)
        } else {
            adapter.sendCustomCommand(macAddress, "mic_mute", sent)
        }

        /**
         * The timeout is never cancelled. If an ack already removed the entry,
         * resolvePendingMicMute finds no token and returns, so the callback fires once. Example:
         * mute true then false gives the queue [1, 0]; ack "1" settles the first with true, and
         * the second gets null after timeoutMs.
         */
        mainHandler.postDelayed({ resolvePendingMicMute(token, null) }, timeoutMs)
    }

    /**
     * 把设备返回的 mic_mute 字符串（如 "1"/"0"）与队首 pending 配对，result = (返回值 == 发出时的值)。
     * 队列为空时忽略。
     */
    fun handleMicMuteAck(value: String?) {
        // Trimming lets " 1\n" match the stored "1".
        val ack = value?.trim()
        val pending = synchronized(pendingMicMutesLock) {
            // Acks are matched by arrival order, not by token: each ack takes whichever entry is
            // oldest. With an empty queue the ack is ignored.
            if (pendingMicMutes.isEmpty()) null else pendingMicMutes.removeFirst()
        } ?: return
        // A null ack or any value other than the one sent, such as "0" after sending "1", reports
        // false, not null.
        val ok = (ack == pending.sentValue)
        TicLogger.d("handleMicMuteAck: sent=${pending.sentValue}, ack=$ack, ok=$ok")
        // The callback is posted after the lock is released, so a callback that issues another
        // switchMicMute cannot block on pendingMicMutesLock.
        mainHandler.post { pending.callback(ok) }
    }

    private fun resolvePendingMicMute(token: Any, ackValue: String?) {
        val pending = synchronized(pendingMicMutesLock) {
            // Uses reference equality on the token because it is a plain Any with no meaningful
            // equals; this removes exactly the entry created by that call.
            val idx = pendingMicMutes.indexOfFirst { it.token === token }
            if (idx < 0) null else pendingMicMutes.removeAt(idx)
        } ?: return
        // A non-null ackValue is compared after trimming, as in handleMicMuteAck; a null ackValue
        // means timeout and gives the callback null.
        if (ackValue != null) {
            val ok = (ackValue.trim() == pending.sentValue)
            TicLogger.d("resolvePendingMicMute: sent=${pending.sentValue}, ack=$ackValue, ok=$ok")
            mainHandler.post { pending.callback(ok) }
        } else {
            TicLogger.w("resolvePendingMicMute: timeout, sent=${pending.sentValue}")
            mainHandler.post { pending.callback(null) }
        }
    }

    /**
     * 开启或关闭查找设备功能
     * @param enable true: 开启查找设备, false: 关闭查找设备
     */
    override fun findMe(enable: Boolean) {
        // Sent as the main-device custom command "findme" with "1" or "0", separate from the
        // findDevice path used by startFindDevice.
        adapter.sendCustomCommand(macAddress, "findme", if (enable) "1" else "0")
    }


    fun setButtonFunction(left: Int, right: Int) {
        adapter.setButtonFunction(macAddress, left, right)
    }

    fun setChildButtonFunction(left: Int, right: Int) {
        adapter.setChildButtonFunction(macAddress, left, right)
    }

    /**
     * Passes the serial and the earphone, case and label values to the adapter unchanged, keyed by
     * this device's MAC.
     */
    fun pairSubDevice(sn: String, earphoneMac: String, caseMac: String, labelSN: String) {
        adapter.pairSubDevice(macAddress, sn, earphoneMac, caseMac, labelSN)
    }

    fun unpairSubDevice() {
        adapter.unpairSubDevice(macAddress)
    }

    fun queryRecordMode() {
        adapter.queryRecordMode(macAddress)
    }

    fun queryPairInfo() {
    }
}
