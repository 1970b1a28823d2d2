/*
 * Turns file events from the BLE library into listener calls posted on the adapter's handler,
 * reading and writing the adapter's shared per-file maps and flags. onFilesList fills the name,
 * size, start-time and mode caches that later progress and completion steps read. onFileStream
 * writes data and reports progress. onFinished closes each file and, for files queued for silent
 * upload, uploads at once after BLE or queues the upload after WiFi. onWifiStatus and onException
 * drop events while the adapter is disconnecting WiFi on purpose, and a WIFI_REQUEST_TIMEOUT
 * starts a 5 s grace timer that the next data packet cancels.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile
import com.torsazo.ticdevice.model.WifiConnectionInfo
import com.torsazo.ticdevice.model.WifiTransferStatus
import com.torsazo.ticdevice.util.TicLogger
import com.nveasy.ble.callback.NvEasyBleFilesCallback
import com.nveasy.ble.data.NvEasyFile
import com.nveasy.ble.exception.FilesReceiverException
import java.io.File

/** 文件操作回调 */
@Suppress("ConstPropertyName")
class FilesCallback internal constructor(
    private val adapter: TicPodsAdapter
) : NvEasyBleFilesCallback {

    /**
     * This is compared with the exception type's enum name, so it must match that name exactly.
     */
    companion object {
        private const val WIFI_REQUEST_TIMEOUT = "WIFI_REQUEST_TIMEOUT"
    }

    /**
     * A null list gives the listener an empty list. A duplicate sn overwrites the earlier cache
     * entries, so the last entry wins.
     */
    override fun onFilesList(filesList: MutableList<NvEasyFile>?) {
        val ticFiles = filesList?.map { file ->
            // 缓存文件名和大小
            adapter.fileNameMap[file.sn] = file.name ?: "file_${file.sn}"
            adapter.fileSizeMap[file.sn] = file.size.toLong()
            // 保存开始时间戳和录音模式
            adapter.fileStartTimeMap[file.sn] = file.startTime
            adapter.fileModeMap[file.sn] = file.scene
            // 根据文件大小按 32kbps 估算时长（秒）
            val durationSeconds = kotlin.math.ceil(file.size * 8.0 / 32000.0).toInt()
            TicLogger.d("FileInfo: sn=${file.sn}, name=${file.name}, size=${file.size}, scene=${file.scene}, transferStatus=${file.transferStatus}, startTime=${file.startTime}, endTime=${file.endTime}, duration=${durationSeconds}s")
            TicFile(
                fileId = file.sn.toString(),
                fileName = file.name ?: "file_${file.sn}",
                fileSize = file.size.toLong(),
                duration = durationSeconds,
                createTime = file.startTime,
                index = file.sn,
                mode = file.scene,
                transferStatus = file.transferStatus,
            )
        } ?: emptyList()
        // The list is built on the calling thread and only the listener call is posted. With no
        // current device, the list is dropped.
        adapter.handler.post {
            val device = adapter.currentTicDevice() ?: return@post
            adapter.eventListener?.onFileListReceived(device, ticFiles)
        }
    }

    /**
     * Data for an sn not in activeFileStreams is ignored, so packets arriving after a cancel
     * neither write nor report.
     */
    override fun onFileStream(
        bleOrWifi: Boolean,
        fileIndex: Int,
        totalPackets: Int,
        currentPacket: Int,
        packetData: ByteArray?
    ) {
        // 如果文件流已被取消，丢弃残留的数据回调
        if (!adapter.activeFileStreams.containsKey(fileIndex)) return
        // 数据到达，取消WIFI_REQUEST_TIMEOUT宽限期
        adapter.pendingWifiTimeoutRunnable?.let {
            // Removing the pending runnable means the timeout scheduled in onException never fires
            // once data flows again.
            adapter.handler.removeCallbacks(it)
            adapter.pendingWifiTimeoutRunnable = null
            TicLogger.d("onFileStream: 数据到达，取消WIFI_REQUEST_TIMEOUT宽限期")
        }
        // 将收到的数据写入本地文件
        packetData?.let { adapter.appendData(it, fileIndex) }
        // 发送下载进度（基于已累计字节数 / 文件总大小）
        if (totalPackets > 0) {
            // Progress uses bytes received over the size cached by onFilesList. If no size was
            // cached or it is 0, the packet ratio is used instead.
            val totalFileBytes = adapter.fileSizeMap[fileIndex] ?: 0L
            val receivedTotal = adapter.receivedBytes[fileIndex] ?: 0
            // For example, 512,000 of 1,024,000 bytes gives 0.5, and the fallback of 30 of 120
            // packets gives 0.25.
            val progressRatio = if (totalFileBytes > 0) {
                receivedTotal.toFloat() / totalFileBytes.toFloat()
            } else {
                currentPacket.toFloat() / totalPackets.toFloat()
            }
            // The ratio is truncated to a whole percent and clamped, so a ratio above 1 still
            // yields 100 here, though the unclamped ratio is what the listener receives.
            val rawPercent = (progressRatio * 100).toInt().coerceIn(0, 100)
            // 同百分比不重复触发
            val lastPercent = adapter.lastProgressPercent[fileIndex]
            // Returning here also skips the log line and the dispatch, so all packets within the
            // same percent produce a single callback.
            if (lastPercent == rawPercent) return
            adapter.lastProgressPercent[fileIndex] = rawPercent

            // 每50包打印一次日志
            if (currentPacket % 50 == 1 || currentPacket == totalPackets) {
                val streamType = if (bleOrWifi) "WiFi" else "BLE"
                TicLogger.d("${streamType}数据: sn=$fileIndex, pkg=$currentPacket/$totalPackets, +${packetData?.size ?: 0}B, received=$receivedTotal/$totalFileBytes, progress=${"%.1f".format(progressRatio * 100)}%")
            }
            // The stream and intentional-disconnect flags are checked again on the handler because
            // they may change between posting and running.
            adapter.handler.post {
                if (!adapter.activeFileStreams.containsKey(fileIndex)) return@post
                if (adapter.intentionalWifiDisconnect) return@post
                val device = adapter.currentTicDevice() ?: return@post
                adapter.eventListener?.onFileDownloadProgress(
                    device, fileIndex.toString(), progressRatio, adapter.fileCreateTimeSec(fileIndex)
                )
            }
        }
    }

    /**
     * Each delete produces two listener calls with the same sn. A false status is passed through
     * and is not turned into an onError.
     */
    override fun onDeleteFile(status: Boolean, sn: Int, fileName: String?) {
        TicLogger.d("onDeleteFile: status=$status, sn=$sn, fileName=$fileName")
        adapter.handler.post {
            val device = adapter.currentTicDevice()
            if (device == null) {
                TicLogger.w("onDeleteFile: currentTicDevice() is null, cannot dispatch callback")
                return@post
            }
            adapter.eventListener?.onFileDeleteCompleted(device, sn.toString(), status, adapter.fileCreateTimeSec(sn))
            adapter.eventListener?.onDeviceFileDeleted(device, status, sn, fileName)
        }
    }

    override fun onWifiStatus(wifiStatus: NvEasyBleFilesCallback.WifiStatus?) {
        TicLogger.d("onWifiStatus: $wifiStatus")
        
        // Matching is by upper-cased enum name, so a null status or an unknown name gives null and
        // the event is dropped. CANCELLED is reported as FAILED.
        val statusMapped = when (wifiStatus?.name?.uppercase() ?: "") {
            "CONNECTED" -> WifiTransferStatus.CONNECTED
            "STOPPED" -> WifiTransferStatus.STOPPED
            "CANCELLED" -> WifiTransferStatus.FAILED
            "OPENING" -> WifiTransferStatus.OPENING
            "CONNECTING" -> WifiTransferStatus.CONNECTING
            "FAILED" -> WifiTransferStatus.FAILED
            else -> null
        }
        if (statusMapped == null) return
        
        // 只触发一次 CONNECTED 状态回调，避免重复触发
        if (statusMapped == WifiTransferStatus.CONNECTED) {
            // Only a repeated CONNECTED is suppressed. Any other status in between changes
            // lastWifiStatus, so a later CONNECTED is reported again.
            if (adapter.lastWifiStatus == WifiTransferStatus.CONNECTED) {
                TicLogger.d("onWifiStatus: 已经是CONNECTED状态，忽略重复回调")
                return
            }
        }
        
        // 主动断开WiFi期间忽略异常状态回调（STOPPED/FAILED）
        if (adapter.intentionalWifiDisconnect &&
            (statusMapped == WifiTransferStatus.STOPPED || statusMapped == WifiTransferStatus.FAILED)) {
            TicLogger.d("onWifiStatus: 主动断开WiFi中，忽略 $statusMapped 回调")
            return
        }
        
        // 更新最后的状态
        adapter.lastWifiStatus = statusMapped
        
        // lastWifiStatus is already updated even though CONNECTED reaches the listener later.
        // Events filtered out above leave it unchanged.
        statusMapped.let { transferStatus ->
            if (transferStatus == WifiTransferStatus.CONNECTED) {
                // 延迟 1.5s 再回调 CONNECTED，给设备文件服务留出就绪时间。
                TicLogger.d("onWifiStatus: CONNECTED, 延迟1.5s通知上层，等待设备文件服务就绪")
                // The device is looked up when the delay ends, so a device gone within 1.5 s gets
                // no CONNECTED callback. This runnable is not stored, so nothing here can cancel
                // it.
                adapter.handler.postDelayed({
                    val device = adapter.currentTicDevice() ?: return@postDelayed
                    adapter.eventListener?.onWifiStatusChanged(device, WifiTransferStatus.CONNECTED)
                }, 1500L)
            } else {
                adapter.handler.post {
                    val device = adapter.currentTicDevice() ?: return@post
                    adapter.eventListener?.onWifiStatusChanged(device, transferStatus)
                }
            }
        }
    }

    override fun onWifiOpened(
        wifiServerIp: String?,
        wifiServerPort: Int,
        wifiClientIp: String?,
        wifiClientPort: Int,
        wifiSsid: String?,
        wifiSsidPassword: String?
    ) {
        TicLogger.d("onWifiOpened: SSID=$wifiSsid, server=$wifiServerIp:$wifiServerPort (waiting for CONNECTED via onWifiStatus)")
        
        // Null fields become empty strings and ports become strings. Client ip and port go into
        // the client fields.
        val wifiInfo = WifiConnectionInfo(
            serverIp = wifiServerIp ?: "",
            serverPort = wifiServerPort.toString(),
            clientIp = wifiClientIp ?: "",
            clientPort = wifiClientPort.toString(),
            ssid = wifiSsid ?: "",
            password = wifiSsidPassword ?: "",
        )
        
        // Only the connection details are sent here. Transfer status arrives separately through
        // onWifiStatus.
        adapter.handler.post {
            val device = adapter.currentTicDevice() ?: return@post
            adapter.eventListener?.onWifiConnectionInfoReceived(device, wifiInfo)
        }
    }

    /**
     * The flag is read once for the log and again on the handler. Only the later read decides
     * whether the event is ignored.
     */
    override fun onException(exception: FilesReceiverException?) {
        val exceptionType = exception?.type
        val exceptionDesc = exception?.description
        // 主动断开WiFi时直接忽略异常回调，不上报给上层
        val isIntentional = adapter.intentionalWifiDisconnect
        TicLogger.w("onException: type=$exceptionType, desc=$exceptionDesc, intentionalDisconnect=$isIntentional")
        adapter.handler.post {
            if (adapter.intentionalWifiDisconnect) {
                TicLogger.d("onException: 主动断开WiFi中，忽略异常回调")
                return@post
            }
            // A null exception gives an empty type string, which leads to FILE_DOWNLOAD_FAILED
            // with the message "File error".
            val typeStr = exception?.type?.name ?: ""

            // WIFI_REQUEST_TIMEOUT：设置 5 秒宽限期，等待数据到达（取消）或超时（上报失败）。
            if (typeStr == WIFI_REQUEST_TIMEOUT) {
                TicLogger.d("onException: $WIFI_REQUEST_TIMEOUT, 设置5s宽限期等待数据到达")
                // This runs after 5 s unless onFileStream removes it. It reports the FAILED status
                // only when a current device exists, but calls onError even with a null device.
                val r = Runnable {
                    adapter.pendingWifiTimeoutRunnable = null
                    TicLogger.w("onException: 宽限期内未收到数据，确认超时失败")
                    val d = adapter.currentTicDevice()
                    if (d != null) {
                        adapter.eventListener?.onWifiStatusChanged(d, WifiTransferStatus.FAILED)
                    }
                    val err = TicDeviceError(
                        code = ErrorCode.FILE_DOWNLOAD_TIMEOUT,
                        message = exception?.description ?: "File error"
                    )
                    adapter.eventListener?.onError(d, err)
                }
                // A repeated timeout replaces the earlier runnable, so the 5 s window restarts
                // instead of producing two failures.
                adapter.pendingWifiTimeoutRunnable?.let { adapter.handler.removeCallbacks(it) }
                adapter.pendingWifiTimeoutRunnable = r
                adapter.handler.postDelayed(r, 5000)
                return@post
            }

            val device = adapter.currentTicDevice()

            // 其他 WIFI_ 类错误才标记 FAILED
            if (typeStr.startsWith("WIFI_") && device != null) {
                adapter.eventListener?.onWifiStatusChanged(device, WifiTransferStatus.FAILED)
            }
            
            // 根据异常类型映射错误码
            val errorCode = when {
                // The checks run in order, so a type name holding both TIMEOUT and CANCEL maps to
                // the timeout code.
                typeStr.contains("TIMEOUT") -> ErrorCode.FILE_DOWNLOAD_TIMEOUT
                typeStr.contains("NOT_EXIST") || typeStr.contains("NOT_FOUND") -> ErrorCode.FILE_NOT_EXIST
                typeStr.contains("CANCEL") -> ErrorCode.FILE_TRANSFER_CANCELLED
                else -> ErrorCode.FILE_DOWNLOAD_FAILED
            }
            
            val error = TicDeviceError(
                code = errorCode,
                message = exception?.description ?: "File error"
            )
            adapter.eventListener?.onError(device, error)
        }
    }

    /**
     * A null list does nothing. Each listed file gets a completion callback whether or not its
     * local path was found.
     */
    override fun onFinished(filesList: MutableList<NvEasyFile>?) {
        val sns = filesList?.map { it.sn }
        TicLogger.d("onFinished: files=$sns")
        // 传输完成后关闭文件流并通知上层
        filesList?.forEach { file ->
            // 关闭文件，获取本地路径
            val localPath = adapter.closeFile(file.sn) ?: ""
            val fileSize = if (localPath.isNotEmpty()) File(localPath).length() else 0L
            TicLogger.d("onFinished: sn=${file.sn}, localPath=$localPath, fileSize=$fileSize")
            // 判断是否通过 WiFi 传输
            val isWifiTransfer = adapter.wifiTransferSns.remove(file.sn)
            // 优先使用 fileCreateTimeSec，其次使用 file.startTime
            val finalStartTime = adapter.fileCreateTimeSec(file.sn)?.takeIf { it > 0 }
                ?: file.startTime
            // The start time falls back to file.startTime when fileCreateTimeSec is null or not
            // positive.
            adapter.handler.post {
                val device = adapter.currentTicDevice() ?: return@post
                adapter.eventListener?.onFileDownloadCompleted(device, file.sn.toString(), localPath, finalStartTime)
            }
            // 检查该文件是否需要静默上传 OSS
            val wasPendingUpload = adapter.pendingTransferSns.remove(file.sn)
            // Both set removals act as consume-once flags, so a second onFinished for the same sn
            // neither uploads again nor counts as a WiFi transfer.
            if (wasPendingUpload) {
                // toInt truncates sizes beyond the Int range, and an empty path gives 0.
                val fileSizeInt = if (localPath.isNotEmpty()) fileSize.toInt() else 0
                if (isWifiTransfer) {
                    // WiFi 下载完成：加入 pendingOssUploads 队列，等 WiFi 断开后再上传
                    TicLogger.d("onFinished: sn=${file.sn} → WiFi下载完成, localPath=$localPath, 等WiFi断开后静默上传OSS")
                    // Entries queued here are not started in this method. Other adapter code must
                    // drain pendingOssUploads.
                    adapter.pendingOssUploads.add(TicPodsAdapter.PendingOssUpload(file.sn, localPath, fileSizeInt))
                } else {
                    // BLE 下载完成：立即上传 OSS
                    TicLogger.d("onFinished: sn=${file.sn} → BLE下载完成, localPath=$localPath, 静默上传OSS")
                    adapter.uploadLocalFileToOss(file.sn, localPath, fileSizeInt)
                }
            }
        }
    }
}
