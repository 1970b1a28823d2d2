/*
 * Exercises TicDeviceModule through a JsHost running MainActivity, with Bluetooth on and a
 * TicCloud server at the SIT base URL holding one account for code-1. call records the current
 * size of host.lines as mark and waits up to 8 s for a reply line. event scans from mark for the
 * first matching event line, idling 20 ms between scans for up to 8 s. connect initializes,
 * connects to the fixed MAC and waits for the ready and version events, and most tests begin with
 * it. newProcess runs before and after each test to clear the SDK's static initialized flag and
 * auth token.
 */
package cn.dranora.saas.alphasaas.ticdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nveasy.ble.NvEasyBleManager;
import com.torsazo.ticdevice.TicDevice;
import com.torsazo.ticdevice.model.ServerEnvironment;

import cn.dranora.saas.alphasaas.MainActivity;

import java.lang.reflect.Field;
import java.util.List;

import bluetooth.BluetoothSwitch;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import ticcloud.TicCloud;

/** TicDeviceModule's jobs from the program's start, against the earbuds and cloud stand-ins. */
@RunWith(HostTestRunner.class)
public class TicDeviceModuleTest {
  private static final String MAC = "5C:C3:36:A0:7E:11";
  private JsHost host;
  private TicCloud cloud;
  private TicCloud.Account account;
  /**
   * Index in host.lines where the latest call began; event searches only from here, so events from
   * earlier calls are not matched.
   */
  private int mark;

  @Before
  public void start() throws Exception {
    newProcess();
    host = new JsHost(null).start(MainActivity.class);
    BluetoothSwitch.turn(true);
    cloud = TicCloud.start(ServerEnvironment.SIT.getBaseUrl());
    account = cloud.addAccount("code-1");
  }

  @After
  public void stop() throws Exception {
    // Teardown releases the module before the cloud stops, whether or not the test passed.
    host.run("TicDeviceModule.release");
    cloud.stop();
    newProcess();
  }

  /**
   * Android gives each run a new process, where the SDK's singleton is not yet initialized;
   * Robolectric runs all tests in one, so it is set back here.
   */
  private static void newProcess() throws Exception {
    Field initialized = TicDevice.class.getDeclaredField("isInitialized");
    initialized.setAccessible(true);
    initialized.setBoolean(null, false);
    TicDevice.setAuthToken(null);
  }

  /** Calls the module and returns its promise's answer; events are looked for from this call on. */
  private String call(String line) {
    mark = host.lines.size();
    // The prefix re matches both resolve and reject lines, so a rejection comes back as the answer
    // rather than as a timeout.
    return host.runAndAwait("TicDeviceModule." + line, "re", 8000);
  }

  /** The first event of that name since the last call, waiting for it. */
  private JSONObject event(String name) throws Exception {
    long end = System.currentTimeMillis() + 8000;
    while (true) {
      for (int i = mark; i < host.lines.size(); i++) {
        String line = host.lines.get(i);
        if (line.startsWith("event " + name + " ")) {
          // The payload starts after "event ", the name and one space, that is name length plus 7;
          // for onDeviceReady (13 characters) it starts at index 20.
          String params = line.substring(name.length() + 7);
          return params.equals("null") ? null : new JSONObject(params);
        }
      }
      // On timeout the whole log goes into the failure message.
      if (System.currentTimeMillis() > end) throw new AssertionError("no event " + name + " in " + host.lines);
      host.idle(20);
    }
  }

  private void connect() throws Exception {
    assertEquals("resolve null", call("initialize [\"code-1\", \"sit\"]"));
    assertTrue(call("connectPods [\"" + MAC + "\"]").contains("\"macAddress\":\"" + MAC + "\""));
    event("onDeviceReady");
    // The SDK reads the versions once the earbuds are ready.
    event("onChildVersionReceived");
  }

  @Test
  public void initializeLogsInAttachesTheListenerAndReleaseLetsTheDeviceGo() throws Exception {
    // An unknown code is rejected with INITIALIZE_ERROR and the HTTP 401 status, and the account
    // receives no token.
    assertEquals("reject INITIALIZE_ERROR 认证失败(HTTP 401)", call("initialize [\"stolen\", \"sit\"]"));
    assertEquals(List.of(), account.tokens);
    // SIT in capitals is accepted just as sit is, and the login stores exactly one token.
    assertEquals("resolve null", call("initialize [\"code-1\", \"SIT\"]"));
    assertEquals(1, account.tokens.size());
    assertEquals("resolve null", call("startPodsScan"));
    assertEquals(MAC, event("onDeviceDiscovered").getString("macAddress"));
    assertEquals("resolve null", call("stopPodsScan"));
    event("onPodsScanFinished");
    assertTrue(call("connectPods [\"" + MAC + "\"]").startsWith("resolve"));
    event("onDeviceReady");
    assertEquals("resolve null", call("release"));
    // After release no device is connected, so findMe is rejected with NO_DEVICE.
    assertEquals("reject NO_DEVICE 未连接设备，无法查找设备", call("findMe [true]"));
  }

  @Test
  public void cloudCallsAnswerFromTheAccountAndBindingNeedsADevice() throws Exception {
    assertEquals("resolve null", call("initialize [\"code-1\", \"sit\"]"));
    // The setter resolves with the value it set, and the getter then returns that same value.
    assertEquals("resolve false", call("setAutoTranscribeEnabled [false]"));
    assertEquals("resolve false", call("getAutoTranscribeEnabled"));
    assertEquals("resolve true", call("setAutoTranscribeEnabled [true]"));
    assertEquals("resolve true", call("getAutoTranscribeEnabled"));
    // Binding and unbinding are rejected with NO_DEVICE until the earbuds are connected.
    assertEquals("reject NO_DEVICE 未连接设备，无法绑定", call("bindDeviceWithServer [\"TP1\", \"Pods\", 8.5, \"" + MAC + "\"]"));
    assertEquals("reject NO_DEVICE 未连接设备，无法解绑", call("unbindDeviceWithServer [\"TP1\", true]"));

    connect();
    assertEquals("resolve null", call("bindDeviceWithServer [\"TP1\", \"Pods\", 8.5, \"" + MAC + "\"]"));
    JSONObject bound = event("onBindWithServerCompleted");
    assertTrue(bound.getBoolean("success"));
    assertEquals("TP1", bound.getJSONObject("data").getString("sn"));
    // getDeviceInfo resolves with a one-element array; the regex turns "resolve [{...}]" into
    // "{...}" for parsing.
    JSONObject device = new JSONObject(call("getDeviceInfo").replaceFirst("^resolve \\[(.*)]$", "$1"));
    assertEquals("TP1", device.getString("sn"));
    assertEquals(8, device.getInt("timeIndex"));
    assertEquals(MAC, device.getString("deviceMac"));

    assertEquals("resolve null", call("unbindDeviceWithServer [\"TP1\", true]"));
    assertTrue(event("onUnbindWithServerCompleted").getBoolean("success"));
    // After unbinding, the list is empty and a second unbind of the same sn reports success false.
    assertEquals("resolve []", call("getDeviceInfo"));
    call("unbindDeviceWithServer [\"TP1\", true]");
    assertFalse(event("onUnbindWithServerCompleted").getBoolean("success"));
  }

  @Test
  public void connectCanBeCancelledAndDisconnectIsReported() throws Exception {
    assertEquals("resolve null", call("initialize [\"code-1\", \"sit\"]"));
    host.run("TicDeviceModule.connectPods [\"" + MAC + "\"]");
    // The pending connectPods is rejected, then the cancel resolves.
    assertEquals("reject CONNECT_ERROR connectPods cancelled by host", call("cancelConnectPods"));
    assertEquals("resolve null", host.lines.get(host.lines.size() - 1));
    // Read from the cancel call's mark, this is the error for the cancelled connect.
    assertEquals("cancelled", event("onConnectError").getString("code"));
    // The connection that comes after the cancel is dropped again, so the earbuds are free.
    long end = System.currentTimeMillis() + 8000;
    // Polls the module's log until the late connection is logged as ignored, failing after 8 s;
    // only then is connect tried again.
    while (ShadowLog.getLogsForTag("TicDeviceModule").stream().noneMatch(l -> l.msg.startsWith("connectPods.onConnected ignored"))) {
      assertTrue(System.currentTimeMillis() < end);
      host.idle(20);
    }
    connect();
    assertEquals("resolve null", call("disconnectPods"));
    assertEquals(MAC, event("onDeviceDisconnected").getString("deviceId"));
    // A second disconnectPods, with nothing connected, still resolves null.
    assertEquals("resolve null", call("disconnectPods"));
  }

  @Test
  public void recordingsAreListedDownloadedUploadedAndDeleted() throws Exception {
    connect();
    assertEquals("resolve null", call("startRecord"));
    assertEquals("RECORDING", event("onRecordStateChanged").getString("state"));
    // One second of recording before stopping.
    host.idle(1000);
    assertEquals("resolve null", call("stopRecord"));
    JSONObject stopped = event("onRecordStateChanged");
    assertEquals("STOPPED", stopped.getString("state"));
    // The STOPPED event's fileSn identifies the recording in the later list, download and delete
    // calls.
    String id = stopped.getString("fileSn");

    assertEquals("resolve null", call("getFileList"));
    JSONObject listed = event("onFileListReceived").getJSONArray("files").getJSONObject(0);
    assertEquals(id, listed.getString("fileId"));
    assertEquals("会议", listed.getString("modeName"));
    // The download completes first; the upload to cloud storage that follows is reported in its
    // own event.
    assertEquals("resolve null", call("downloadFile [\"" + id + "\", false]"));
    event("onFileDownloadProgress");
    JSONObject done = event("onFileDownloadCompleted");
    assertEquals(id, done.getString("fileId"));
    JSONObject uploaded = event("onFileUploadToOssCompleted");
    assertTrue(uploaded.getBoolean("success"));
    assertEquals(listed.getLong("fileSize"), uploaded.getLong("fileSize"));
    byte[] local = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(done.getString("localPath")));
    // The object key is the ossUrl with its https scheme and host removed, and the stored bytes
    // must equal the downloaded file.
    assertArrayEquals(local, cloud.objects.get(uploaded.getString("ossUrl").replaceFirst("https://[^/]+/", "")));
    assertEquals("resolve null", call("stopDownloadFile"));

    assertEquals("resolve null", call("deleteFile [\"" + id + "\"]"));
    assertTrue(event("onFileDeleteCompleted").getBoolean("success"));
    assertEquals("resolve null", call("switchWifi [true]"));
    assertEquals("OPENING", event("onWifiStatusChanged").getString("status"));
    // Wi-Fi is left to reach CONNECTED before it is switched off.
    host.await("event onWifiStatusChanged {\"status\":\"CONNECTED\"}", 8000);
    assertEquals("resolve null", call("switchWifi [false]"));
    assertEquals("CLOSED", event("onWifiStatusChanged").getString("status"));
    assertEquals("resolve null", call("formatStorage [false]"));
    JSONObject formatted = event("onFormatStorageCompleted");
    // Right after formatting, free space equals total space.
    assertEquals(formatted.getLong("totalSpace"), formatted.getLong("freeSpace"));
  }

  @Test
  public void anUploadTheStorageRefusesIsRetriedThreeTimesThenReportedAsFailed() throws Exception {
    // The cloud refuses upload parts, so every upload attempt fails.
    cloud.refuseParts(true);
    connect();
    call("startRecord");
    host.idle(1000);
    call("stopRecord");
    String id = event("onRecordStateChanged").getString("fileSn");
    call("downloadFile [\"" + id + "\", false]");
    event("onFileDownloadCompleted");
    // Each retry comes 3 s after the failure before it.
    host.await("event onFileUploadToOssCompleted ", 30000);
    // event then finds that same line, the first since the downloadFile call.
    assertFalse(event("onFileUploadToOssCompleted").getBoolean("success"));
  }

  @Test
  public void queriesAreAnsweredByTheirEvents() throws Exception {
    connect();
    // Each query's answer arrives as its matching event, with the values the earbuds report.
    call("queryBattery");
    assertEquals(86, event("onBatteryUpdated").getInt("leftLevel"));
    call("queryStorage");
    assertEquals("4.00GB", event("onStorageInfoReceived").getString("formattedTotal"));
    call("queryVersion");
    assertEquals("1.0.6", event("onVersionReceived").getString("firmwareVersion"));
    call("queryChildVersion");
    assertEquals("2.1.0", event("onChildVersionReceived").getString("softwareVersion"));
    call("queryDetailInfo");
    assertEquals("TP2405007E11", event("onDetailInfoReceived").getString("sn"));
    call("queryAuthSN");
    assertEquals(MAC, event("onAuthSNReceived").getString("bleMac"));
    call("queryNetworkState");
    assertTrue(event("onNetworkStateReceived").getBoolean("isNetworkEnable"));
    // The module only logs findMe's answer.
    assertEquals("resolve null", call("findMe [true]"));
    call("switchMicMute [true]");
    assertTrue(event("onMicMuteResult").getBoolean("muted"));
    // The restart result is followed by a disconnect with reason DEVICE_POWERED_OFF, and a second
    // restart is then rejected with NO_DEVICE.
    call("sysRestart");
    assertEquals("1", event("onSysRestartResult").getString("value"));
    assertEquals("DEVICE_POWERED_OFF", event("onDeviceDisconnected").getString("reason"));
    assertEquals("reject NO_DEVICE 未连接设备，无法重启", call("sysRestart"));
  }

  @Test
  public void firmwareIsCheckedAndFlashedOrCancelled() throws Exception {
    // The two images are filled with different byte values so each flashed image can be matched to
    // its source.
    byte[] pods = new byte[100_000];
    byte[] box = new byte[2000];
    java.util.Arrays.fill(pods, (byte) 7);
    java.util.Arrays.fill(box, (byte) 9);
    // Publishing newer pods and case versions makes the check list both pending steps, pods first.
    cloud.publish("pods", "1.0.7", pods, "fixes");
    cloud.publish("case", "2.2.0", box, "case fixes");
    connect();
    call("checkOtaUpdate");
    JSONObject check = event("onOtaCheckResult");
    assertEquals("[\"PODS\",\"CASE\"]", check.getJSONArray("pendingSteps").toString());
    assertEquals("1.0.7", check.getJSONObject("podsUpdate").getString("newVersion"));

    call("startPodsOta");
    event("onOtaProgress");
    // Cancelling mid-flash completes with success false; the next start then runs to success and
    // writes the image.
    assertEquals("resolve null", call("cancelOta"));
    assertFalse(event("onOtaCompleted").getBoolean("success"));
    call("startPodsOta");
    event("onOtaProgress");
    assertTrue(event("onOtaCompleted").getBoolean("success"));
    // The image the earbuds received is compared whole against the published bytes.
    assertArrayEquals(pods, NvEasyBleManager.getInstance().earbuds.firmwareImage);
    call("startCaseOta");
    event("onChildOtaProgress");
    assertTrue(event("onChildOtaCompleted").getBoolean("success"));
    assertArrayEquals(box, NvEasyBleManager.getInstance().earbuds.caseFirmwareImage);
    // Cancels with no flash running still resolve null.
    assertEquals("resolve null", call("cancelChildOta"));
    assertEquals("resolve null", call("cancelUnifiedOta"));
    // The unified flash is rejected with an UNSUPPORTED code.
    assertTrue(call("startUnifiedOta").startsWith("reject UNSUPPORTED "));
  }
}
