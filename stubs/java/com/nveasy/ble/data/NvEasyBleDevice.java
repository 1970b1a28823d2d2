/*
 * Stand-in for the NvEasy BLE SDK's device record (closed vendor SDK): what a scan reports of one
 * device, its address, name, protocol version, ability and state bits, signal strength and, for
 * earbuds with a case, the case as child device. Filled in by the stand-in NvEasyBleManager.
 */
package com.nveasy.ble.data;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NvEasyBleDevice {
  private final String mac;
  private final String name;
  private final int protocolVersion;
  private final Set<Integer> abilities = ConcurrentHashMap.newKeySet();
  private final Set<Integer> states = ConcurrentHashMap.newKeySet();
  private NvEasyBleDevice childDevice;
  private int rssi;

  public NvEasyBleDevice(String mac, String name, int protocolVersion) {
    this.mac = mac;
    this.name = name;
    this.protocolVersion = protocolVersion;
  }

  public String getMac() {
    return mac;
  }

  public String getName() {
    return name;
  }

  public int getProtocolVersion() {
    return protocolVersion;
  }

  public boolean hasAbility(int ability) {
    return abilities.contains(ability);
  }

  public boolean hasState(int state) {
    return states.contains(state);
  }

  public NvEasyBleDevice getChildDevice() {
    return childDevice;
  }

  public int getRssi() {
    return rssi;
  }

  public void setAbility(int ability) {
    abilities.add(ability);
  }

  public void setState(int state, boolean on) {
    if (on) states.add(state); else states.remove(state);
  }

  public void setRssi(int rssi) {
    this.rssi = rssi;
  }

  public void setChild(NvEasyBleDevice child) {
    childDevice = child;
  }
}
