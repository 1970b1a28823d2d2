package com.torsazo.ticdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.nveasy.ble.NvEasyBleManager;
import com.torsazo.ticdevice.callback.PodsConnectionCallback;
import com.torsazo.ticdevice.model.DeviceType;
import com.torsazo.ticdevice.model.ServerEnvironment;
import com.torsazo.ticdevice.model.TicDeviceError;

import cn.dranora.saas.alphasaas.MainActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ticcloud.TicCloud;

/** The earbuds SDK's device jobs, from the program's start, against the simulated earbuds. */
@RunWith(HostTestRunner.class)
public class TicPodsDeviceTest {
  private static final String MAC = "5C:C3:36:A0:7E:11";
  private JsHost host;
  private TicDeviceManager manager;
  private NvEasyBleManager.Earbuds earbuds;
  private final List<String> events = new CopyOnWriteArrayList<>();

  @Before
  public void start() throws Exception {
    host = new JsHost(null).start(MainActivity.class);
    // The user has Bluetooth on.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    TicDevice.initialize(RuntimeEnvironment.getApplication());
    manager = TicDevice.getDeviceManager();
    // The manager builds its adapter on its scan thread; a listener set before that may be lost.
    host.idle(50);
    // Every listener call is kept as one line: the method, then its arguments (a device by its MAC).
    manager.setPodsEventListener((TicPodsEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {TicPodsEventListener.class}, (proxy, method, args) -> {
          StringBuilder line = new StringBuilder(method.getName());
          for (Object arg : args == null ? new Object[0] : args) {
            line.append(' ').append(arg instanceof TicPodsDevice ? ((TicPodsDevice) arg).getMacAddress() : arg);
          }
          events.add(line.toString());
          return null;
        }));
    earbuds = NvEasyBleManager.getInstance().earbuds;
  }

  @After
  public void stop() {
    TicPodsDevice device = manager.getConnectedPods();
    if (device != null && device.isConnected()) {
      manager.disconnectPods(device);
      await("onDeviceDisconnected");
    }
  }

  /** The first event starting with prefix, waiting for it; it and all before it are used up. */
  private String await(String prefix) {
    long end = System.currentTimeMillis() + 8000;
    while (System.currentTimeMillis() < end) {
      for (int i = 0; i < events.size(); i++) {
        if (events.get(i).startsWith(prefix)) {
          String found = events.get(i);
          events.subList(0, i + 1).clear();
          return found;
        }
      }
      host.idle(20);
    }
    throw new AssertionError("no " + prefix + " in " + events);
  }

  private void advance(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static String group(String text, String regex) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(text, m.find());
    return m.group(1);
  }

  private TicPodsDevice connect() {
    manager.scan(DeviceType.PODS, 0L);
    await("onDeviceDiscovered " + MAC);
    manager.stopScan();
    TicPodsDevice[] connected = new TicPodsDevice[1];
    manager.connectPods(MAC, new PodsConnectionCallback() {
      @Override public void onConnected(TicPodsDevice device) { connected[0] = device; }
      @Override public void onDisconnected(TicPodsDevice device) {}
      @Override public void onError(TicDeviceError error) { events.add("connectError " + error); }
    });
    await("onDeviceReady " + MAC);
    await("onVersionReceived");
    await("onChildVersionReceived");
    assertNotNull(connected[0]);
    return connected[0];
  }

  /** Records for ms of the simulated clock and returns the new file's serial number. */
  private int record(TicPodsDevice device, long ms) {
    device.startRecord();
    assertTrue(await("onRecordStateChanged").contains("state=RECORDING, status=0"));
    advance(ms);
    device.stopRecord();
    String stopped = await("onRecordStateChanged");
    assertTrue(stopped, stopped.contains("state=STOPPED, status=0"));
    return Integer.parseInt(group(stopped, "fileSn=(\\d+)"));
  }

  @Test
  public void scanFindsTheEarbudsThenTheRoundFinishes() {
    manager.scan(DeviceType.PODS, 0L);
    assertEquals("onDeviceDiscovered " + MAC, await("onDeviceDiscovered"));
    advance(5000);
    await("onScanFinished");
  }

  @Test
  public void connectReachesReadyAndDisconnectTellsTheReason() {
    TicPodsDevice device = connect();
    assertTrue(device.isConnected());
    assertEquals("1.0.6", device.getFirmwareVersion());
    assertEquals(device, manager.getConnectedPods());
    manager.disconnectPods(device);
    assertEquals("onDeviceDisconnected " + MAC + " USER_REQUESTED", await("onDeviceDisconnected"));
    assertFalse(device.isConnected());
  }

  @Test
  public void connectingToAnUnknownAddressTimesOut() {
    TicDeviceError[] error = new TicDeviceError[1];
    manager.connectPods("00:11:22:33:44:55", new PodsConnectionCallback() {
      @Override public void onConnected(TicPodsDevice device) {}
      @Override public void onDisconnected(TicPodsDevice device) {}
      @Override public void onError(TicDeviceError e) { error[0] = e; }
    });
    advance(31_000);
    assertEquals("CONNECTION_TIMEOUT", error[0].getCode().name());
    assertNull(manager.getConnectedPods());
  }

  @Test
  public void recordListDownloadAndDeleteAFile() throws Exception {
    TicPodsDevice device = connect();
    int sn = record(device, 2000);
    // 2 s (and the few ms of answering) of 20 ms frames of 80 bytes
    int size = earbuds.fileBytes(sn).length;
    assertTrue(size >= 8000 && size < 8800 && size % 80 == 0);

    device.getFileList();
    group(await("onFileListReceived"), "(fileId=" + sn + ", fileName=\\S+, fileSize=" + size + ",)");
    device.downloadFile(String.valueOf(sn), false, null);
    String progress = await("onFileDownloadProgress " + MAC + " " + sn);
    assertTrue(progress, Float.parseFloat(progress.split(" ")[3]) < 1f);
    String done = await("onFileDownloadCompleted " + MAC + " " + sn);
    assertArrayEquals(earbuds.fileBytes(sn), Files.readAllBytes(new File(done.split(" ")[3]).toPath()));

    device.deleteFile(String.valueOf(sn));
    assertTrue(await("onFileDeleteCompleted").startsWith("onFileDeleteCompleted " + MAC + " " + sn + " true"));
    assertEquals("onDeviceFileDeleted " + MAC + " true " + sn + " " + new File(done.split(" ")[3]).getName(),
        await("onDeviceFileDeleted"));
    assertNull(earbuds.fileBytes(sn));
  }

  @Test
  public void stoppingADownloadCancelsItAndDropsThePartialFile() {
    TicPodsDevice device = connect();
    int sn = record(device, 3000);
    device.downloadFile(String.valueOf(sn), false, null);
    await("onFileDownloadProgress");
    device.stopDownloadFile();
    assertTrue(await("onError").contains("FILE_TRANSFER_CANCELLED"));
    host.idle(300);
    assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("onFileDownload")));
  }

  @Test
  public void queriesAnswerFromTheEarbudsState() {
    TicPodsDevice device = connect();
    device.queryBattery();
    assertTrue(await("onBatteryUpdated").endsWith("BatteryInfo(leftLevel=86, rightLevel=83, caseLevel=64)"));
    assertEquals(86, device.getBatteryLevel());
    device.queryStorage();
    String storage = await("onStorageInfoReceived");
    long total = Long.parseLong(group(storage, "totalSize=(\\d+)"));
    assertEquals(total, Long.parseLong(group(storage, "usedSize=(\\d+)")) + Long.parseLong(group(storage, "freeSize=(\\d+)")));
    device.queryVersion();
    assertTrue(await("onVersionReceived").equals("onVersionReceived " + MAC));
    device.queryChildVersion();
    assertEquals("onChildVersionReceived " + MAC + " 2.1.0 C1.0", await("onChildVersionReceived"));
    device.queryDetailInfo();
    assertTrue(await("onDetailInfoReceived").contains("DeviceDetail(sn=TP2405007E11, firmwareVersion=1.0.6"));
    assertEquals("TP2405007E11", device.getSerialNumber());
    device.queryAuthSN();
    assertEquals("onAuthSNReceived " + MAC + " AU9F3C2405007E11 LB2405007E11 " + MAC + " 5C:C3:36:A0:7E:13",
        await("onAuthSNReceived"));
    device.queryNetworkState();
    assertTrue(await("onNetworkStateReceived").endsWith("NetworkState(rsrp=-92, networkState=1, isNetworkEnable=true)"));
  }

  @Test
  public void formatStorageEmptiesIt() {
    TicPodsDevice device = connect();
    int sn = record(device, 1000);
    device.formatStorage(false);
    String[] done = await("onFormatStorageCompleted").split(" ");
    assertEquals("true", done[2]);
    assertEquals(done[4], done[3]);
    assertNull(earbuds.fileBytes(sn));
  }

  @Test
  public void wifiOnReportsItsCourseAndOffReportsClosedOnly() {
    TicPodsDevice device = connect();
    device.switchWifi(true);
    assertTrue(await("onWifiStatusChanged").endsWith("OPENING"));
    assertTrue(await("onWifiConnectionInfoReceived").contains("ssid=TicPods-7E11-AP"));
    assertTrue(await("onWifiStatusChanged").endsWith("CONNECTING"));
    assertTrue(await("onWifiStatusChanged").endsWith("CONNECTED"));
    int sn = record(device, 1000);
    device.downloadFile(String.valueOf(sn), true, null);
    await("onFileDownloadCompleted " + MAC + " " + sn);

    device.switchWifi(false);
    assertEquals("onWifiStatusChanged " + MAC + " CLOSED", await("onWifiStatusChanged"));
    // A Wi-Fi download with the hotspot down fails as a Wi-Fi failure.
    device.downloadFile(String.valueOf(sn), true, null);
    assertTrue(await("onWifiStatusChanged").endsWith("FAILED"));
    assertTrue(await("onError").contains("FILE_DOWNLOAD_FAILED"));
  }

  @Test
  public void findMeMicMuteOnTheCaseAndRestart() {
    TicPodsDevice device = connect();
    device.findMe(true);
    assertEquals("onFindMeResult " + MAC + " true", await("onFindMeResult"));
    Boolean[] muted = new Boolean[1];
    device.switchMicMute(true, true, 1000L, result -> {
      muted[0] = result;
      return kotlin.Unit.INSTANCE;
    });
    assertEquals("onMicMuteResult " + MAC + " true true", await("onMicMuteResult"));
    host.idle(50);
    assertEquals(Boolean.TRUE, muted[0]);
    device.sysRestart();
    assertEquals("onSysRestartResult " + MAC + " 1", await("onSysRestartResult"));
    assertEquals("onDeviceDisconnected " + MAC + " DEVICE_POWERED_OFF", await("onDeviceDisconnected"));
  }

  @Test
  public void micMuteWithoutAnAnswerTimesOutWithNull() {
    TicPodsDevice device = connect();
    manager.disconnectPods(device);
    await("onDeviceDisconnected");
    Boolean[] result = {Boolean.FALSE};
    device.switchMicMute(true, true, 500L, r -> {
      result[0] = r;
      return kotlin.Unit.INSTANCE;
    });
    advance(600);
    assertNull(result[0]);
  }

  @Test
  public void caseAndPodsOtaWithFirmwareFromTheCloudAndCancel() throws Exception {
    TicDevice.setEnvironment(ServerEnvironment.SIT);
    TicCloud cloud = TicCloud.start(ServerEnvironment.SIT.getBaseUrl());
    try {
      cloud.addAccount("code-ota");
      TicDevice.setAuthToken("code-ota", true, null);
      host.idle(300);
      byte[] caseImage = new byte[5000];
      byte[] podsImage = new byte[9000];
      new java.util.Random(7).nextBytes(caseImage);
      new java.util.Random(8).nextBytes(podsImage);
      cloud.publish("case", "2.2.0", caseImage, "case fix");
      cloud.publish("pods", "1.1.0", podsImage, "pods fix");
      TicPodsDevice device = connect();

      device.startCaseOta();
      assertTrue(await("onChildOtaProgress").startsWith("onChildOtaProgress " + MAC + " 0.2"));
      assertEquals("onChildOtaCompleted " + MAC + " true", await("onChildOtaCompleted"));
      assertArrayEquals(caseImage, earbuds.caseFirmwareImage);

      device.startPodsOta();
      await("onOtaProgress");
      device.cancelOta();
      assertEquals("onOtaCompleted " + MAC + " false cancelled", await("onOtaCompleted"));
      device.startPodsOta();
      assertEquals("onOtaCompleted " + MAC + " true null", await("onOtaCompleted"));
      assertArrayEquals(podsImage, earbuds.firmwareImage);
    } finally {
      TicDevice.setAuthToken(null);
      cloud.stop();
    }
  }

  @Test
  public void aStoppedRecordingIsUploadedWhenSignedIn() throws Exception {
    TicDevice.setEnvironment(ServerEnvironment.SIT);
    TicCloud cloud = TicCloud.start(ServerEnvironment.SIT.getBaseUrl());
    try {
      TicCloud.Account account = cloud.addAccount("code-up");
      TicDevice.setAuthToken("code-up", true, null);
      host.idle(300);
      TicPodsDevice device = connect();
      int sn = record(device, 1000);
      String uploaded = await("onFileUploadToOssCompleted");
      assertTrue(uploaded, uploaded.contains("success=true, fileId=" + sn));
      String url = group(uploaded, "ossUrl=(\\S+),");
      assertArrayEquals(earbuds.fileBytes(sn), cloud.objects.get(url.substring(url.indexOf("/pods/") + 1)));
      while (account.audios.isEmpty()) host.idle(20);
      assertEquals(url, account.audios.get(0).get("url"));
    } finally {
      TicDevice.setAuthToken(null);
      cloud.stop();
    }
  }
}
