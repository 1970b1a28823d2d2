package com.torsazo.ticdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.torsazo.ticdevice.model.OssConfig;
import com.torsazo.ticdevice.model.OtaCheckResult;
import com.torsazo.ticdevice.model.ServerEnvironment;
import com.torsazo.ticdevice.network.TicDeviceApi;
import com.torsazo.ticdevice.network.TicOtaApi;

import cn.dranora.saas.alphasaas.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jshost.HostTestRunner;
import jshost.JsHost;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ticcloud.TicCloud;

/** The earbuds SDK's cloud jobs, from the program's start, against the cloud stand-in. */
@RunWith(HostTestRunner.class)
public class TicDeviceCloudTest {
  private JsHost host;
  private TicCloud cloud;
  private final List<Object[]> replies = new CopyOnWriteArrayList<>();
  private final Function2<Object, Object, Unit> reply2 = (a, b) -> keep(a, b);
  private final Function3<Object, Object, Object, Unit> reply3 = (a, b, c) -> keep(a, b, c);

  @Before
  public void start() throws Exception {
    host = new JsHost(null).start(MainActivity.class);
    TicDevice.initialize(RuntimeEnvironment.getApplication());
    TicDevice.setEnvironment(ServerEnvironment.SIT);
    cloud = TicCloud.start(ServerEnvironment.SIT.getBaseUrl());
  }

  @After
  public void stop() {
    TicDevice.setAuthToken(null);
    cloud.stop();
  }

  private Unit keep(Object... args) {
    // Every result reaches its callback on the main thread.
    assertTrue(Looper.getMainLooper().isCurrentThread());
    replies.add(args);
    return Unit.INSTANCE;
  }

  private Object[] reply() {
    long end = System.currentTimeMillis() + 5000;
    while (replies.isEmpty()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("no reply");
      host.idle(20);
    }
    return replies.remove(0);
  }

  /** Logs in through setAuthToken and returns the session token the cloud issued. */
  private String login(TicCloud.Account account) {
    TicDevice.setAuthToken(account.authCode, true, reply2);
    assertArrayEquals(new Object[] {true, null}, reply());
    return account.tokens.get(account.tokens.size() - 1);
  }

  @Test
  public void setAuthTokenLogsInAndARefusedCodeDropsTheSession() {
    TicCloud.Account account = cloud.addAccount("code-1");
    login(account);
    TicDevice.getDeviceInfo(reply2);
    assertArrayEquals(new Object[] {List.of(), null}, reply());

    TicDevice.setAuthToken("stolen", true, reply2);
    assertArrayEquals(new Object[] {false, "认证失败(HTTP 401)"}, reply());
    TicDevice.getDeviceInfo(reply2);
    assertArrayEquals(new Object[] {null, "No auth token"}, reply());
  }

  @Test
  public void getDeviceInfoListsTheAccountsPods() {
    TicCloud.Account account = cloud.addAccount("code-1");
    account.devices.add(Map.of("sn", "TP001", "deviceType", "pods", "name", "Pods"));
    account.devices.add(Map.of("sn", "TN002", "deviceType", "note"));
    account.devices.add(Map.of("sn", "XHM003", "deviceType", "note"));
    login(account);
    TicDevice.getDeviceInfo(reply2);
    Object[] reply = reply();
    assertNull(reply[1]);
    List<Object> sns = new ArrayList<>();
    for (Object device : (List<?>) reply[0]) sns.add(((Map<?, ?>) device).get("sn"));
    assertEquals(List.of("TP001", "XHM003"), sns);
    assertEquals("Pods", ((Map<?, ?>) ((List<?>) reply[0]).get(0)).get("name"));
  }

  @Test
  public void autoTranscribeIsReadAndChangedOnTheServer() {
    TicCloud.Account account = cloud.addAccount("code-1");
    login(account);
    // Never set: the SDK counts it as on.
    TicDevice.getAutoTranscribeEnabled(reply2);
    assertArrayEquals(new Object[] {true, null}, reply());
    TicDevice.setAutoTranscribeEnabled(false, reply2);
    assertArrayEquals(new Object[] {true, null}, reply());
    assertEquals("{\"auto\":false}", account.settings.get("autoTranscribeStyle").toString());
    TicDevice.getAutoTranscribeEnabled(reply2);
    assertArrayEquals(new Object[] {false, null}, reply());
  }

  @Test
  public void bindAndUnbindWithTheServer() {
    TicCloud.Account account = cloud.addAccount("code-1");
    String token = login(account);
    Map<String, Object> params = Map.of("sn", "TP100", "name", "My Pods", "timeIndex", 8, "type", "pods",
      "deviceMac", "AA:BB:CC:DD:EE:FF");
    TicDeviceApi.INSTANCE.bindDevice(token, params, reply3);
    Object[] bound = reply();
    assertEquals(true, bound[0]);
    assertEquals("TP100", ((Map<?, ?>) bound[1]).get("sn"));
    assertEquals(1, ((Number) ((Map<?, ?>) bound[1]).get("deviceId")).intValue());
    assertEquals("AA:BB:CC:DD:EE:FF", account.devices.get(0).get("deviceMac"));
    // The device callback keeps the BLE binding on this message (it contains "已绑定").
    TicDeviceApi.INSTANCE.bindDevice(token, params, reply3);
    assertArrayEquals(new Object[] {false, null, "设备已绑定"}, reply());
    TicDeviceApi.INSTANCE.bindDevice(null, params, reply3);
    assertArrayEquals(new Object[] {false, null, "No auth token"}, reply());

    account.audios.add(Map.of("sn", "TP100"));
    TicDeviceApi.INSTANCE.unbindDevice(token, "TP100", true, reply2);
    assertArrayEquals(new Object[] {true, null}, reply());
    assertTrue(account.devices.isEmpty() && account.audios.isEmpty());
    TicDeviceApi.INSTANCE.unbindDevice(token, "TP100", false, reply2);
    assertArrayEquals(new Object[] {false, "设备未绑定"}, reply());
    TicDeviceApi.INSTANCE.unbindDevice(" ", "TP100", false, reply2);
    assertArrayEquals(new Object[] {false, "No auth token"}, reply());
  }

  @Test
  public void uploadsARecordingThroughTheObjectStorageAndRegistersIt() {
    TicCloud.Account account = cloud.addAccount("code-1");
    String token = login(account);
    TicDeviceApi.INSTANCE.getOssConfig(token, reply2);
    OssConfig config = (OssConfig) reply()[0];
    String fileUrl = "audio/TP100/rec-1.opus";
    TicDeviceApi.INSTANCE.initiateMultipartUpload(config, fileUrl, reply2);
    String uploadId = (String) reply()[0];

    byte[] recording = new byte[100_000];
    for (int i = 0; i < recording.length; i++) recording[i] = (byte) (i * 31 + i / 7);
    List<Pair<Integer, String>> parts = new ArrayList<>();
    for (int part = 1, from = 0; from < recording.length; part++, from += 40_000) {
      byte[] chunk = Arrays.copyOfRange(recording, from, Math.min(from + 40_000, recording.length));
      TicDeviceApi.INSTANCE.uploadChunk(config, fileUrl, uploadId, part, chunk, reply2);
      Object[] etag = reply();
      assertNull(etag[1]);
      parts.add(0, new Pair<>(part, (String) etag[0]));
    }
    // A key it did not hand out signs nothing the storage accepts.
    OssConfig forged = new OssConfig(config.getExpiredTime(), config.getExpiration(), config.getStartTime(),
      config.getBucket(), config.getCosRegion(), config.getTmpSecretId(), "guessed", config.getSessionToken());
    TicDeviceApi.INSTANCE.uploadChunk(forged, fileUrl, uploadId, 4, new byte[10], reply2);
    assertArrayEquals(new Object[] {null, "chunk upload failed: HTTP 403"}, reply());

    // The parts were collected last first; completing lists them in order.
    TicDeviceApi.INSTANCE.completeMultipartUpload(config, fileUrl, uploadId, parts, reply2);
    assertArrayEquals(new Object[] {true, null}, reply());
    assertArrayEquals(recording, cloud.objects.get(fileUrl));

    String cdnUrl = config.getCdnBaseURL() + "/" + fileUrl;
    TicDeviceApi.INSTANCE.uploadAudio(token, Map.of("sn", "TP100", "url", cdnUrl, "size", recording.length), reply2);
    assertArrayEquals(new Object[] {true, null}, reply());
    assertEquals(cdnUrl, account.audios.get(0).get("url"));
  }

  @Test
  public void otaChecksCompareTheDeviceVersionsWithTheServers() {
    String token = login(cloud.addAccount("code-1"));
    cloud.publish("case", "1.3.0", new byte[] {1}, "充电仓优化");
    cloud.publish("pods", "2.0.10", new byte[] {2});
    cloud.publish("4g", "EC800M_V2", new byte[] {3}, "网络优化");

    TicOtaApi.INSTANCE.checkOtaUpdate(token, "1.2.9", "2.0.9", "EC800M_V1", true, reply2);
    OtaCheckResult result = (OtaCheckResult) reply()[0];
    assertEquals("1.3.0", result.getCaseUpdate().getNewVersion());
    assertEquals(List.of("充电仓优化"), result.getCaseUpdate().getChangelog());
    // 2.0.10 is newer than 2.0.9: the parts compare as numbers.
    assertEquals("2.0.10", result.getPodsUpdate().getNewVersion());
    assertEquals("EC800M_V2", result.getModule4GUpdate().getNewVersion());
    assertEquals(List.of("网络优化"), result.getModule4GUpdate().getChangelog());

    // Up to date ("V" prefixes ignored), and no 4G module to ask about.
    TicOtaApi.INSTANCE.checkOtaUpdate(token, "V1.3.0", "2.0.10", "EC800M_V1", false, reply2);
    assertFalse(((OtaCheckResult) reply()[0]).getHasUpdate());
  }

  @Test
  public void firmwareDownloadsWithProgressAndCanBeCancelledOrFail() throws Exception {
    byte[] firmware = new byte[60_000];
    Arrays.fill(firmware, (byte) 7);
    String url = cloud.publish("pods", "2.1.0", firmware);
    File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ota");
    List<Integer> progress = new CopyOnWriteArrayList<>();
    Function1<Integer, Unit> onProgress = p -> {
      progress.add(p);
      return Unit.INSTANCE;
    };
    Function1<String, Unit> onComplete = path -> keep("complete", path);
    Function1<String, Unit> onError = error -> keep("error", error);

    TicOtaApi.INSTANCE.downloadFirmware(url, dir, onProgress, onComplete, onError);
    Object[] done = reply();
    assertEquals("complete", done[0]);
    assertArrayEquals(firmware, Files.readAllBytes(new File((String) done[1]).toPath()));
    assertEquals(100, (int) progress.get(progress.size() - 1));

    progress.clear();
    TicOtaApi.INSTANCE.downloadFirmware(url, dir, p -> {
      progress.add(p);
      TicOtaApi.INSTANCE.cancelDownload();
      return Unit.INSTANCE;
    }, onComplete, onError);
    host.idle(500);
    assertEquals(1, progress.size());
    assertTrue(replies.isEmpty());

    TicOtaApi.INSTANCE.downloadFirmware(url.replace("2.1.0", "9.9.9"), dir, onProgress, onComplete, onError);
    assertArrayEquals(new Object[] {"error", "HTTP 404"}, reply());
  }

  @Test
  public void vipStaysUnpaidAndItsAnswerIsKeptForFiveMinutes() {
    TicCloud.Account account = cloud.addAccount("code-1");
    String token = login(account);
    TicDeviceApi.INSTANCE.checkVip(token, reply2);
    assertArrayEquals(new Object[] {false, null}, reply());
    cloud.setVip(account, true);
    TicDeviceApi.INSTANCE.checkVip(token, reply2);
    assertArrayEquals(new Object[] {false, null}, reply());
  }
}
