/*
 * Stand-in for the NvEasy BLE SDK's file record (closed vendor SDK): one recording stored on the
 * device, as listed and transferred by the stand-in NvEasyBleManager. Times are epoch seconds.
 */
package com.nveasy.ble.data;

public class NvEasyFile {
  private final int sn;
  private final String name;
  private final int size;
  private final long startTime;
  private final long endTime;
  private final int scene;
  private final int transferStatus;

  public NvEasyFile(int sn, String name, int size, long startTime, long endTime, int scene, int transferStatus) {
    this.sn = sn;
    this.name = name;
    this.size = size;
    this.startTime = startTime;
    this.endTime = endTime;
    this.scene = scene;
    this.transferStatus = transferStatus;
  }

  public int getSn() {
    return sn;
  }

  public String getName() {
    return name;
  }

  public int getSize() {
    return size;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public int getScene() {
    return scene;
  }

  public int getTransferStatus() {
    return transferStatus;
  }
}
