/*
 * Stand-in for the NvEasy BLE SDK's file callback (closed vendor SDK): file list, file data in
 * packets over BLE or Wi-Fi, deletion, the device's Wi-Fi hotspot and transfer errors, as the
 * stand-in NvEasyBleManager reports them.
 */
package com.nveasy.ble.callback;

import com.nveasy.ble.data.NvEasyFile;
import com.nveasy.ble.exception.FilesReceiverException;

import java.util.List;

public interface NvEasyBleFilesCallback {
  enum WifiStatus { OPENING, CONNECTING, CONNECTED, STOPPED, FAILED }

  void onFilesList(List<NvEasyFile> filesList);

  void onFileStream(boolean bleOrWifi, int fileIndex, int totalPackets, int currentPacket, byte[] packetData);

  void onDeleteFile(boolean status, int sn, String fileName);

  void onWifiStatus(WifiStatus wifiStatus);

  void onWifiOpened(String wifiServerIp, int wifiServerPort, String wifiClientIp, int wifiClientPort,
      String wifiSsid, String wifiSsidPassword);

  void onException(FilesReceiverException exception);

  void onFinished(List<NvEasyFile> filesList);
}
