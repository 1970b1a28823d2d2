package com.torsazo.ticdevice

import com.torsazo.ticdevice.callback.PodsConnectionCallback
import com.torsazo.ticdevice.model.DeviceType

/**
 * TicPods device manager interface.
 * Provides functionality to scan, connect and manage TicNote, TicNote Lite, and TicPods devices.
 */
interface TicDeviceManager {

    /**
     * Scans for TicNote/TicNote Lite/TicPods devices.
     * Scanning can be stopped with [stopScan].
     *
     * @param deviceType Filter by device models. Null for all devices.
     * @param scanDuration Scan duration in milliseconds. 0 for default.
     */
    fun scan(
        deviceType: DeviceType? = null,
        scanDuration: Long = 0L
    )

    /** Stops an ongoing scan. */
    fun stopScan()

    /**
     * Connects to a discovered device.
     *
     * @param device Device obtained from scan results
     * @param callback Callback with success status and result data or error
     */
    fun connectPods(device: TicPodsDevice, callback: PodsConnectionCallback)

    /**
     * Connects to a device by MAC address without scanning.
     * Use this when you have previously obtained the MAC address from scan results.
     *
     * @param mac MAC address of the device to connect, format: "AA:BB:CC:DD:EE:FF"
     * @param callback Callback with success status or error details
     */
    fun connectPods(mac: String, callback: PodsConnectionCallback)

    /**
     * Disconnects a TicNote/TicNote Lite/TicPods device.
     * The specified device will be disconnected.
     *
     * @param device Device to disconnect, e.g. from [getConnectedPods]
     */
    fun disconnectPods(device: TicPodsDevice)

    /** Disconnects all TicPods. */
    fun disconnectAll()

    /** Releases all resources and disconnects. */
    fun release()

    /** Gets the currently connected device. */
    fun getConnectedPods(): TicPodsDevice?

    /**
     * Event listener for TicNote/TicNote Lite/TicPods events.
     */
    var podsEventListener: TicPodsEventListener?

    /** Gets Bluetooth enable status. Returns true if enabled. */
    fun isBluetoothEnabled(): Boolean

    /** Requests system to enable Bluetooth. */
    fun requestEnableBluetooth()
}
