/*
 * Manages scanning for Pods devices and connecting to them, on top of a TicPodsAdapter that is
 * created on a background HandlerThread. scan() marks the manager as scanning, posts the adapter
 * scan to that thread and may schedule a main-thread timeout. The scan ends on whichever comes
 * first: the timeout, a manual stopScan(), or the adapter's round-finished signal, and
 * onScanFinished is raised once. Connecting by MAC temporarily swaps the adapter's internal scan
 * callback until the address is seen or 30 s pass, then connects with the device overload.
 * release() stops the scan, disconnects, clears the listener and quits the background thread.
 */
package com.torsazo.ticdevice

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.torsazo.ticdevice.adapter.TicPodsAdapter
import com.torsazo.ticdevice.adapter.TicPodsInternalScanCallback
import com.torsazo.ticdevice.callback.PodsConnectionCallback
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.DisconnectReason
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger

/**
 * 设备管理器实现
 * 管理耳机的扫描、连接和状态监听
 *
 * 线程模型：Pods 适配器初始化和扫描在后台线程执行，
 * 事件回调统一通过主线程分发。
 */
class TicDeviceManagerImpl(
    private val application: Application
) : TicDeviceManager {

    companion object {
        private const val TAG = "TicDeviceManagerImpl"
    }

    @Volatile
    override var podsEventListener: TicPodsEventListener? = null
        set(value) {
            // Passes the listener on to the adapter when it already exists; if the adapter is
            // still null here, the init block applies the listener later.
            field = value
            podsAdapter?.setEventListener(value)
        }

    // 上下文和蓝牙
    private val context: Context = application.applicationContext
    /**
     * The safe cast yields null when the service is unavailable, so isBluetoothEnabled() then
     * returns false.
     */
    private val bluetoothManager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

    // 主线程 Handler（用于事件回调和扫描超时）
    internal val handler = Handler(Looper.getMainLooper())

    // 后台线程：处理 Pods 适配器初始化和扫描，避免阻塞主线程
    private val scanThread = HandlerThread("TicDeviceScan").apply { start() }
    /**
     * This is valid because apply has already started the thread, so its looper exists when this
     * Handler is built.
     */
    private val scanHandler = Handler(scanThread.looper)

    // Pods 适配器（在后台线程初始化）
    @Volatile
    private var podsAdapter: TicPodsAdapter? = null
    /**
     * Set and cleared by connection callbacks and disconnectPods; this is the only device that
     * disconnectAll() acts on.
     */
    private var connectedPodsDevice: TicPodsDevice? = null

    // 扫描状态
    private var isScanning = false

    init {
        // Pods 适配器初始化在后台线程执行，不阻塞主线程
        scanHandler.post {
            try {
                // The assignment happens only after apply (init() and the round-finished hook)
                // completes. Until then startPodsAdapterScan skips the scan and connectPods
                // reports SDK_NOT_INITIALIZED.
                podsAdapter = TicPodsAdapter(
                    application
                ).apply {
                        init()
                        // 设置扫描轮次结束回调，通知上层
                        setOnScanRoundFinished {
                            // Moves to the main thread before isScanning and the listener are
                            // touched, which keeps scan state on one thread.
                            handler.post {
                                notifyScanRoundFinished()
                            }
                        }
                    }
                // The listener is applied again here, after podsAdapter is published, because the
                // setter may have run while podsAdapter was still null.
                podsAdapter?.setEventListener(podsEventListener)
            } catch (e: Exception) {
                // If construction or init() throws, podsAdapter stays null for the life of this
                // manager.
                TicLogger.e("Pods 适配器初始化失败", throwable = e)
            }
            TicLogger.d("适配器初始化完成")
        }
    }

    /**
     * 扫描超时 Runnable
     */
    private val scanTimeoutRunnable = Runnable {
        // Runs on the main thread, scheduled by scan(), and goes through the same guarded path as
        // a manual stop.
        stopScan()
    }

    // ==================== 扫描方法 ====================

    override fun scan(deviceType: DeviceType?, scanDuration: Long) {
        if (!isBluetoothEnabled()) {
            // The error is posted to the main thread and isScanning is left unchanged, so no
            // onScanFinished follows.
            handler.post {
                podsEventListener?.onError(
                    null,
                    TicDeviceError(ErrorCode.BLUETOOTH_DISABLED, "Bluetooth is disabled")
                )
            }
            return
        }

        // A duration of 0 or less means no timeout; for example, 5000 is logged as "5000ms" and
        // ends the scan after 5 s.
        val durationDesc = if (scanDuration > 0) "${scanDuration}ms" else "无限"
        TicLogger.d("开始扫描: deviceType=$deviceType, 模式=$durationDesc")
        isScanning = true

        // 启动 Pods 适配器扫描
        startPodsAdapterScan()

        // 移除之前的超时任务
        handler.removeCallbacks(scanTimeoutRunnable)

        // 设置扫描超时
        if (scanDuration > 0) {
            // The earlier removeCallbacks means a second scan() replaces the pending timeout
            // instead of adding a second one.
            handler.postDelayed(scanTimeoutRunnable, scanDuration)
        }
    }

    override fun stopScan() {
        // This guard lets timeout, manual stop and release() overlap while raising onScanFinished
        // only once per scan.
        if (!isScanning) return
        TicLogger.d("停止扫描")
        isScanning = false
        handler.removeCallbacks(scanTimeoutRunnable)
        try {
            // Adapter errors are swallowed so that listeners are still told the scan finished.
            podsAdapter?.stopScan()
        } catch (e: Exception) {
            // 忽略
        }
        // 通知扫描结束
        handler.post {
            podsEventListener?.onScanFinished()
        }
    }

    /**
     * 扫描轮次结束（由 podsAdapter 的扫描周期结束触发）
     * 结束扫描状态并通知上层
     */
    internal fun notifyScanRoundFinished() {
        // Ignores the round end if stopScan already ran, so onScanFinished is not raised twice.
        if (!isScanning) return
        TicLogger.d("扫描轮次结束，通知上层 onScanFinished")
        isScanning = false
        handler.removeCallbacks(scanTimeoutRunnable)
        // Called directly because this method is reached through a handler.post on the main
        // thread.
        podsEventListener?.onScanFinished()
    }

    private fun startPodsAdapterScan() {
        scanHandler.post {
            val adapter = podsAdapter
            // When skipped, isScanning stays true until the timeout or a stopScan() call clears
            // it.
            if (adapter == null || !adapter.isReady) {
                TicLogger.w("Pods 适配器未就绪，跳过")
                return@post
            }
            try {
                adapter.startScan()
            } catch (e: Exception) {
                TicLogger.e("Pods 扫描异常", throwable = e)
            }
        }
    }


    // ==================== 连接方法 ====================

    override fun connectPods(device: TicPodsDevice, callback: PodsConnectionCallback) {
        TicLogger.d("连接 Pods: ${device.deviceName}")
        val adapter = podsAdapter
        if (adapter == null) {
            callback.onError(
                TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "Pods 适配器未就绪")
            )
            return
        }
        try {
            // Adapter callbacks are reposted to the main handler; connectedPodsDevice is updated
            // on the adapter's thread before the post.
            adapter.connect(device, object : PodsConnectionCallback {
                override fun onConnected(device: TicPodsDevice) {
                    connectedPodsDevice = device
                    this@TicDeviceManagerImpl.handler.post {
                        callback.onConnected(device)
                    }
                }

                override fun onDisconnected(device: TicPodsDevice) {
                    connectedPodsDevice = null
                    this@TicDeviceManagerImpl.handler.post {
                        callback.onDisconnected(device)
                    }
                }

                override fun onError(error: TicDeviceError) {
                    this@TicDeviceManagerImpl.handler.post {
                        callback.onError(error)
                    }
                }
            })
        } catch (e: Exception) {
            TicLogger.e("连接 Pods 异常", throwable = e)
            // Synchronous failures reach the caller on the calling thread, not through the
            // handler.
            callback.onError(TicDeviceError(ErrorCode.CONNECTION_FAILED, "连接失败: ${e.message}"))
        }
    }

    override fun connectPods(mac: String, callback: PodsConnectionCallback) {
        TicLogger.d("连接 Pods (MAC): $mac")
        val adapter = podsAdapter
        if (adapter == null) {
            callback.onError(
                TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "Pods 适配器未就绪")
            )
            return
        }
        // Ensures that only one of match, timeout or start failure finishes the attempt and
        // restores the callback.
        var completed = false
        // Saved so that every exit path can put the adapter's previous scan callback back.
        val originalCallback = adapter.getInternalScanCallback()

        val timeoutRunnable = Runnable {
            if (completed) return@Runnable
            completed = true
            adapter.setInternalScanCallback(originalCallback)
            try { adapter.stopScan() } catch (_: Exception) {}
            callback.onError(
                TicDeviceError(ErrorCode.CONNECTION_TIMEOUT, "扫描超时 $mac")
            )
        }

        // 包装扫描回调：用目标 MAC 拦截发现的设备
        val scanWrapper = object : TicPodsInternalScanCallback {
            override fun onDeviceDiscovered(device: TicPodsDevice) {
                // Every discovery is forwarded first, so the previous callback keeps receiving
                // devices during the attempt.
                originalCallback?.onDeviceDiscovered(device)
                if (completed) return
                // The comparison ignores case, so letter case in the given MAC does not matter.
                if (device.macAddress.equals(mac, ignoreCase = true)) {
                    completed = true
                    handler.removeCallbacks(timeoutRunnable)
                    adapter.setInternalScanCallback(originalCallback)
                    TicLogger.d("MAC 匹配成功: ${device.deviceName}")
                    try { adapter.stopScan() } catch (_: Exception) {}
                    // Hands off to the device overload, which reposts connection results to the
                    // main thread.
                    connectPods(device, callback)
                }
            }

            override fun onDeviceDisconnected(device: TicPodsDevice, reason: DisconnectReason) {
                originalCallback?.onDeviceDisconnected(device, reason)
            }
        }

        adapter.setInternalScanCallback(scanWrapper)
        try {
            adapter.startScan()
            // The 30 000 ms timeout is posted only after startScan() returns; if it throws, the
            // catch below reports CONNECTION_FAILED instead.
            handler.postDelayed(timeoutRunnable, 30_000)
        } catch (e: Exception) {
            completed = true
            adapter.setInternalScanCallback(originalCallback)
            callback.onError(
                TicDeviceError(ErrorCode.CONNECTION_FAILED, "扫描异常: ${e.message}")
            )
        }
    }

    override fun disconnectPods(device: TicPodsDevice) {
        TicLogger.d("断开 Pods: ${device.deviceName}")
        // Cleared before the adapter call, so getConnectedPods() returns null even when the
        // adapter is null.
        connectedPodsDevice = null
        podsAdapter?.disconnect(device)
    }

    override fun getConnectedPods(): TicPodsDevice? = connectedPodsDevice

    // ==================== 通用方法 ====================

    override fun disconnectAll() {
        TicLogger.d("断开所有连接")
        connectedPodsDevice?.let { disconnectPods(it) }
    }

    override fun isBluetoothEnabled(): Boolean {
        // Smart cast works because bluetoothAdapter is an immutable private val.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled
    }

    override fun requestEnableBluetooth() {
        // 需要在 Activity 中调用
        TicLogger.w("requestEnableBluetooth() 需要在 Activity 中调用")
    }

    override fun release() {
        TicLogger.d("释放资源")
        // Scan and connection are shut down before the thread quits; setting the listener to null
        // also clears it on the adapter through the setter.
        stopScan()
        disconnectAll()
        podsEventListener = null
        // quitSafely lets tasks already due run, but later posts to scanHandler are dropped, so
        // scanning through this instance stops working.
        scanThread.quitSafely()
    }
}
