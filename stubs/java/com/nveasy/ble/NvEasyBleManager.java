/*
 * Stand-in for the NvEasy BLE SDK's manager (closed vendor SDK that drives the earbuds over
 * Bluetooth LE) and for the earbuds themselves, which are not here: one simulated pair of TicPods
 * with its charging case (the case is the child device), kept in memory. The earbuds advertise
 * while not connected, accept one connection, and answer each command (a key and a value, "?"
 * asks) from their state: battery, storage (computed from the stored recordings), versions,
 * serial numbers, the 4G network, settings, and a recorder that turns the time spent recording
 * into a file of 20 ms Opus frames (16 kHz mono, 32 kbit/s constant, 80 bytes a frame). Files are
 * listed, deleted, and sent in packets over BLE or, once the earbuds' hotspot is up, over Wi-Fi;
 * firmware is taken in blocks and kept. Everything runs on the main looper with small delays, as
 * the radio would answer.
 */
package com.nveasy.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.nveasy.ble.callback.NvEasyBleCallback;
import com.nveasy.ble.callback.NvEasyBleFilesCallback;
import com.nveasy.ble.callback.NvEasyBleFilesCallback.WifiStatus;
import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.data.NvEasyFile;
import com.nveasy.ble.exception.FilesReceiverException;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NvEasyBleManager {
  public static final int ABILITY_4G = 20;
  public static final int ABILITY_CHILD = 21;
  public static final int STATE_BOUND = 6;
  public static final int DISCONNECT_LOCAL = 0;
  public static final int DISCONNECT_REMOTE = 1;

  private static final long SCAN_ROUND_MS = 5000;
  private static final int BLE_PACKET = 180;
  private static final int WIFI_PACKET = 4096;
  private static final int OTA_BLOCK = 1024;
  /** Commands that do something and answer "1". */
  private static final Set<String> ACTIONS = Set.of(
      "pair_sub", "unpair_sub", "edr_pair", "sync_time", "unbind", "net_server_type", "net_switch", "factory_reset");

  private static NvEasyBleManager instance;

  /** The simulated earbuds. */
  public final Earbuds earbuds = new Earbuds();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private NvEasyBleCallback callback;
  private NvEasyBleFilesCallback filesCallback;
  private int scanGen;
  private int transferGen;
  private int otaGen;
  private int ota4gGen;
  private boolean otaRunning;

  public static synchronized NvEasyBleManager getInstance() {
    if (instance == null) instance = new NvEasyBleManager();
    return instance;
  }

  public void setCallback(NvEasyBleCallback callback) {
    this.callback = callback;
  }

  public void setFilesCallback(NvEasyBleFilesCallback filesCallback) {
    this.filesCallback = filesCallback;
  }

  /** One scan round: the earbuds are seen if they advertise, then the round ends. */
  public void startScan() {
    int gen = ++scanGen;
    handler.postDelayed(() -> {
      if (gen == scanGen && earbuds.poweredOn && !earbuds.connected) {
        earbuds.device.setRssi(earbuds.rssi);
        callback.onScanResult(earbuds.device);
      }
    }, 300);
    handler.postDelayed(() -> {
      if (gen == scanGen) callback.onScanFinished();
    }, SCAN_ROUND_MS);
  }

  public void stopScan() {
    scanGen++;
  }

  public void connect(NvEasyBleDevice device) {
    handler.postDelayed(() -> {
      if (!isEarbuds(device) || !earbuds.poweredOn || earbuds.connected) {
        callback.onConnectFailed(device, "no answer from " + device.getMac());
        return;
      }
      earbuds.connected = true;
      callback.onConnected(device);
      handler.postDelayed(() -> {
        if (earbuds.connected) callback.onReady(device);
      }, 200);
    }, 300);
  }

  public void disconnect(NvEasyBleDevice device) {
    if (isEarbuds(device) && earbuds.connected) dropLink(DISCONNECT_LOCAL);
  }

  public void sendCommand(NvEasyBleDevice device, String key, String value, boolean child) {
    if (!isEarbuds(device) || !earbuds.connected) return;
    handler.postDelayed(() -> answer(key, value == null ? "" : value, child), 30);
  }

  public void boundDevice(NvEasyBleDevice device, boolean bound) {
    if (!isEarbuds(device) || !earbuds.connected) return;
    handler.postDelayed(() -> {
      earbuds.device.setState(STATE_BOUND, bound);
      callback.onBound(earbuds.device, true, bound);
    }, 30);
  }

  public void requestFilesList(NvEasyBleDevice device) {
    if (!isEarbuds(device) || !earbuds.connected) return;
    handler.postDelayed(() -> {
      List<NvEasyFile> list = new ArrayList<>();
      for (StoredFile f : earbuds.files.values()) list.add(f.record());
      filesCallback.onFilesList(list);
    }, 40);
  }

  /** Sends one file in packets, over Wi-Fi when asked and the hotspot is up. */
  public void receiveFiles(NvEasyBleDevice device, int sn, boolean wifi) {
    if (!isEarbuds(device) || !earbuds.connected) return;
    // A new request ends the transfer under way at once.
    int gen = ++transferGen;
    handler.postDelayed(() -> {
      StoredFile f = earbuds.files.get(sn);
      if (f == null) {
        filesCallback.onException(new FilesReceiverException(FilesReceiverException.Type.FILE_NOT_EXIST, "no file " + sn));
      } else if (wifi && !earbuds.wifiOn) {
        filesCallback.onException(new FilesReceiverException(FilesReceiverException.Type.WIFI_NOT_CONNECTED, "Wi-Fi not connected"));
      } else {
        int size = wifi ? WIFI_PACKET : BLE_PACKET;
        f.transferStatus = 1;
        sendPacket(f, wifi, size, Math.max(1, (f.bytes.length + size - 1) / size), 1, gen);
      }
    }, 40);
  }

  private void sendPacket(StoredFile f, boolean wifi, int size, int total, int n, int gen) {
    if (gen != transferGen || !earbuds.connected) return;
    int from = (n - 1) * size;
    filesCallback.onFileStream(wifi, f.sn, total, n, Arrays.copyOfRange(f.bytes, from, Math.min(f.bytes.length, from + size)));
    if (n < total) {
      handler.postDelayed(() -> sendPacket(f, wifi, size, total, n + 1, gen), wifi ? 2 : 8);
    } else {
      f.transferStatus = 2;
      filesCallback.onFinished(new ArrayList<>(List.of(f.record())));
    }
  }

  public void stopReceiveFiles(NvEasyBleDevice device) {
    transferGen++;
    handler.postDelayed(() -> filesCallback.onException(
        new FilesReceiverException(FilesReceiverException.Type.TRANSFER_CANCELLED, "transfer stopped")), 20);
  }

  public void deleteFile(NvEasyBleDevice device, int sn, String name) {
    if (!isEarbuds(device) || !earbuds.connected) return;
    handler.postDelayed(() -> {
      StoredFile removed = earbuds.files.remove(sn);
      filesCallback.onDeleteFile(removed != null, sn, removed != null ? removed.name : name);
    }, 40);
  }

  /** Opens the earbuds' hotspot; the phone joins it. */
  public void openWifi(NvEasyBleDevice device) {
    if (!isEarbuds(device) || !earbuds.connected) return;
    handler.postDelayed(() -> filesCallback.onWifiStatus(WifiStatus.OPENING), 20);
    handler.postDelayed(() -> filesCallback.onWifiOpened("192.168.43.1", 8080, "192.168.43.100", 9000,
        earbuds.device.getName() + "-AP", earbuds.wifiPassword), 300);
    handler.postDelayed(() -> filesCallback.onWifiStatus(WifiStatus.CONNECTING), 350);
    handler.postDelayed(() -> {
      if (!earbuds.connected) return;
      earbuds.wifiOn = true;
      filesCallback.onWifiStatus(WifiStatus.CONNECTED);
    }, 800);
  }

  public void closeWifi(NvEasyBleDevice device) {
    earbuds.wifiOn = false;
    handler.postDelayed(() -> filesCallback.onWifiStatus(WifiStatus.STOPPED), 50);
  }

  /** Flashes the earbuds (or the case, child) with the file at path, one block at a time. */
  public void startOta(NvEasyBleDevice device, String path, boolean child) {
    if (!isEarbuds(device) || !earbuds.connected) return;
    byte[] image;
    try {
      image = Files.readAllBytes(Paths.get(path));
    } catch (IOException e) {
      image = new byte[0];
    }
    int gen = ++otaGen;
    otaRunning = true;
    if (image.length == 0) {
      handler.post(() -> finishOta(child, false, "invalid firmware"));
      return;
    }
    byte[] fw = image;
    handler.postDelayed(() -> otaBlock(child, fw, 0, gen), 20);
  }

  private void otaBlock(boolean child, byte[] fw, int sent, int gen) {
    if (gen != otaGen || !earbuds.connected) return;
    int next = Math.min(fw.length, sent + OTA_BLOCK);
    callback.onOtaProgress(earbuds.device, child, (int) (next * 100L / fw.length));
    if (next < fw.length) {
      handler.postDelayed(() -> otaBlock(child, fw, next, gen), 10);
    } else {
      if (child) earbuds.caseFirmwareImage = fw; else earbuds.firmwareImage = fw;
      finishOta(child, true, null);
    }
  }

  private void finishOta(boolean child, boolean success, String message) {
    otaRunning = false;
    callback.onOtaFinished(earbuds.device, child, success, message);
  }

  public void cancelOta(NvEasyBleDevice device, boolean child) {
    if (!otaRunning) return;
    otaGen++;
    handler.post(() -> finishOta(child, false, "cancelled"));
  }

  private boolean isEarbuds(NvEasyBleDevice device) {
    return device != null && earbuds.device.getMac().equalsIgnoreCase(device.getMac());
  }

  private void dropLink(int reason) {
    earbuds.connected = false;
    earbuds.wifiOn = false;
    transferGen++;
    otaGen++;
    ota4gGen++;
    otaRunning = false;
    if (earbuds.recording) earbuds.stopRecording();
    handler.postDelayed(() -> callback.onDisconnected(earbuds.device, reason), 50);
  }

  private void answer(String key, String value, boolean child) {
    Earbuds e = earbuds;
    String reply;
    switch (key) {
      case "battery":
        reply = child ? join(e.left, e.right) : join(e.left, e.right, e.caseLevel);
        break;
      case "version":
        reply = child ? join(e.caseFirmware, e.caseHardware) : join(e.firmware, e.hardware);
        break;
      case "detail":
        reply = join(e.sn, e.firmware, e.leftMac, e.rightMac, e.caseDevice.getMac());
        break;
      case "auth_sn":
        reply = child ? join(e.caseAuthSn, e.caseLabelSn, e.caseDevice.getMac(), "")
            : join(e.authSn, e.labelSn, e.device.getMac(), e.wifiMac);
        break;
      case "storage":
        reply = join(e.totalKb, e.usedKb(), e.totalKb - e.usedKb());
        break;
      case "format":
        e.files.clear();
        reply = join(1, e.totalKb - e.usedKb(), e.totalKb);
        break;
      case "net_state":
        reply = join(e.rsrp, e.networkOn ? 1 : 0, e.networkOn ? 1 : 0);
        break;
      case "net_info":
        reply = join(e.rsrp, e.iccid, e.imei, e.imsi, e.moduleModel);
        break;
      case "net_server":
        reply = join(e.serverRegion, e.serverType, e.serverUrl, e.uploadInterval);
        break;
      case "record":
        record(value, child);
        return;
      case "sys_restart":
        reply = "1";
        handler.postDelayed(() -> dropLink(DISCONNECT_REMOTE), 100);
        break;
      case "4g_ota":
        ota4g(value);
        return;
      default:
        if (ACTIONS.contains(key)) {
          act(key, value);
          reply = "1";
        } else if ("?".equals(value)) {
          String stored = e.settings.get((child ? "child." : "") + key);
          reply = stored != null ? stored : "0";
        } else {
          e.settings.put((child ? "child." : "") + key, value);
          reply = value;
        }
    }
    callback.onCommand(e.device, key, reply, child);
  }

  private void act(String key, String value) {
    Earbuds e = earbuds;
    switch (key) {
      case "net_switch":
        e.networkOn = "1".equals(value);
        break;
      case "net_server_type":
        e.serverType = Integer.parseInt(value);
        break;
      case "unbind":
        e.device.setState(STATE_BOUND, false);
        if (value.endsWith(",1")) e.files.clear();
        break;
      case "factory_reset":
        e.files.clear();
        e.settings.clear();
        e.device.setState(STATE_BOUND, false);
        break;
      default:
        e.settings.put(key, value);
    }
  }

  /** start[,mode] / pause / resume / stop; answers with the recorder's state. */
  private void record(String value, boolean child) {
    Earbuds e = earbuds;
    String[] p = value.split(",");
    int status = 0;
    StoredFile saved = null;
    switch (p[0]) {
      case "start":
        if (e.recording) {
          status = 1;
        } else {
          e.recording = true;
          e.paused = false;
          e.mode = p.length > 1 ? Integer.parseInt(p[1]) : 0;
          e.recordStartSec = System.currentTimeMillis() / 1000;
          e.segmentStart = SystemClock.uptimeMillis();
          e.recordedMs = 0;
        }
        break;
      case "pause":
        if (!e.recording || e.paused) {
          status = 1;
        } else {
          e.recordedMs += SystemClock.uptimeMillis() - e.segmentStart;
          e.paused = true;
        }
        break;
      case "resume":
        if (!e.recording || !e.paused) {
          status = 1;
        } else {
          e.segmentStart = SystemClock.uptimeMillis();
          e.paused = false;
        }
        break;
      default:
        if (e.recording) saved = e.stopRecording(); else status = 1;
    }
    String state = e.recording ? (e.paused ? "PAUSED" : "RECORDING") : saved != null ? "STOPPED" : "IDLE";
    long elapsed = e.recordedMs + (e.recording && !e.paused ? SystemClock.uptimeMillis() - e.segmentStart : 0);
    callback.onCommand(e.device, "record_state", join(state, status, e.mode,
        saved != null ? saved.sn : "", saved != null ? saved.name : "", e.recordStartSec, elapsed), child);
  }

  /** The 4G module fetches its image itself; the earbuds report its steps. */
  private void ota4g(String value) {
    int gen = ++ota4gGen;
    if ("stop".equals(value)) {
      callback.onCommand(earbuds.device, "4g_ota_done", "0", false);
      return;
    }
    for (int i = 1; i <= 5; i++) {
      int step = i;
      handler.postDelayed(() -> {
        if (gen != ota4gGen) return;
        callback.onCommand(earbuds.device, "4g_ota_progress", join(step <= 2 ? 1 : 2, step * 20), false);
        if (step == 5) {
          earbuds.moduleImageUrl = value;
          callback.onCommand(earbuds.device, "4g_ota_done", "1", false);
        }
      }, step * 50L);
    }
  }

  private static String join(Object... parts) {
    StringBuilder b = new StringBuilder();
    for (Object part : parts) {
      if (b.length() > 0) b.append(',');
      b.append(part);
    }
    return b.toString();
  }

  /** The simulated earbuds and case. */
  public static final class Earbuds {
    public final NvEasyBleDevice device = new NvEasyBleDevice("5C:C3:36:A0:7E:11", "TicPods-7E11", 3);
    final NvEasyBleDevice caseDevice = new NvEasyBleDevice("5C:C3:36:A0:7E:12", "TicPods-7E11-Case", 3);
    public volatile boolean poweredOn = true;
    volatile boolean connected;
    boolean wifiOn;
    int rssi = -58;
    int left = 86;
    int right = 83;
    int caseLevel = 64;
    String firmware = "1.0.6";
    String hardware = "H1.2";
    String caseFirmware = "2.1.0";
    String caseHardware = "C1.0";
    String sn = "TP2405007E11";
    String labelSn = "LB2405007E11";
    String authSn = "AU9F3C2405007E11";
    String caseAuthSn = "AU9F3C2405007E12";
    String caseLabelSn = "LB2405007E12";
    String wifiMac = "5C:C3:36:A0:7E:13";
    String wifiPassword = "tp7e11ap";
    String leftMac = "5C:C3:36:A0:7E:21";
    String rightMac = "5C:C3:36:A0:7E:22";
    int rsrp = -92;
    boolean networkOn = true;
    String iccid = "89860123456789012345";
    String imei = "861234050071234";
    String imsi = "460011234567890";
    String moduleModel = "EC800M";
    int serverRegion = 1;
    int serverType = 0;
    String serverUrl = "mqtt://iot.vendor.example:1883";
    int uploadInterval = 60;
    final long totalKb = 4L * 1024 * 1024;
    final Map<String, String> settings = new HashMap<>();
    final Map<Integer, StoredFile> files = new LinkedHashMap<>();
    int nextSn = 1;
    boolean recording;
    boolean paused;
    int mode;
    long recordStartSec;
    long segmentStart;
    long recordedMs;
    /** What was last flashed. */
    public byte[] firmwareImage;
    public byte[] caseFirmwareImage;
    public String moduleImageUrl;

    Earbuds() {
      device.setAbility(ABILITY_4G);
      device.setAbility(ABILITY_CHILD);
      device.setChild(caseDevice);
      settings.put("bt_name", device.getName());
      settings.put("ble_name", device.getName());
    }

    long usedKb() {
      long bytes = 0;
      for (StoredFile f : files.values()) bytes += f.bytes.length;
      return (bytes + 1023) / 1024;
    }

    StoredFile stopRecording() {
      if (!paused) recordedMs += SystemClock.uptimeMillis() - segmentStart;
      recording = false;
      paused = false;
      int sn = nextSn++;
      StoredFile f = new StoredFile(sn, String.format("%d_%04d.opus", recordStartSec, sn),
          encodeTone(recordedMs), recordStartSec, recordStartSec + recordedMs / 1000, mode);
      files.put(sn, f);
      return f;
    }

    /** A 440 Hz tone as 20 ms Opus frames, one frame at least. */
    private static byte[] encodeTone(long ms) {
      try {
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(32000);
        encoder.setUseVBR(false);
        int frames = (int) Math.max(1, ms / 20);
        byte[] out = new byte[frames * 80];
        short[] pcm = new short[320];
        byte[] packet = new byte[400];
        int at = 0;
        for (int i = 0; i < frames; i++) {
          for (int s = 0; s < pcm.length; s++) {
            pcm[s] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i * 320 + s) / 16000.0));
          }
          int len = encoder.encode(pcm, 0, 320, packet, 0, packet.length);
          System.arraycopy(packet, 0, out, at, Math.min(len, 80));
          at += 80;
        }
        return out;
      } catch (Exception ex) {
        throw new IllegalStateException(ex);
      }
    }
  }

  private static final class StoredFile {
    final int sn;
    final String name;
    final byte[] bytes;
    final long startTime;
    final long endTime;
    final int scene;
    int transferStatus;

    StoredFile(int sn, String name, byte[] bytes, long startTime, long endTime, int scene) {
      this.sn = sn;
      this.name = name;
      this.bytes = bytes;
      this.startTime = startTime;
      this.endTime = endTime;
      this.scene = scene;
    }

    NvEasyFile record() {
      return new NvEasyFile(sn, name, bytes.length, startTime, endTime, scene, transferStatus);
    }
  }
}
