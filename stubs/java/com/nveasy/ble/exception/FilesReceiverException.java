/*
 * Stand-in for the NvEasy BLE SDK's file-transfer error (closed vendor SDK): a type and a
 * description, reported by the stand-in NvEasyBleManager through NvEasyBleFilesCallback.
 */
package com.nveasy.ble.exception;

public class FilesReceiverException extends Exception {
  public enum Type { FILE_NOT_EXIST, WIFI_NOT_CONNECTED, TRANSFER_CANCELLED }

  private final Type type;

  public FilesReceiverException(Type type, String description) {
    super(description);
    this.type = type;
  }

  public Type getType() {
    return type;
  }

  public String getDescription() {
    return getMessage();
  }
}
