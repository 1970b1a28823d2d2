/*
 * Stand-in for the NvEasy BLE SDK's device callback (closed vendor SDK): scan results, the
 * connection's course, the device's answers to commands (key and value, from the earbuds or from
 * the case as child device), BLE binding and firmware update progress, as the stand-in
 * NvEasyBleManager reports them.
 */
package com.nveasy.ble.callback;

import com.nveasy.ble.data.NvEasyBleDevice;

public interface NvEasyBleCallback {
  void onScanResult(NvEasyBleDevice device);

  void onScanFinished();

  void onConnected(NvEasyBleDevice device);

  void onReady(NvEasyBleDevice device);

  void onConnectFailed(NvEasyBleDevice device, String reason);

  void onDisconnected(NvEasyBleDevice device, int reason);

  void onCommand(NvEasyBleDevice device, String key, String value, boolean child);

  void onBound(NvEasyBleDevice device, boolean success, boolean bound);

  void onOtaProgress(NvEasyBleDevice device, boolean child, int percent);

  void onOtaFinished(NvEasyBleDevice device, boolean child, boolean success, String message);
}
