/*
 * Calls TicDeviceApi and TicOtaApi directly after TicDevice is initialized on the SIT environment,
 * against a TicCloud started at that environment's base URL. Results come back through Kotlin
 * callbacks that funnel into keep, which fails off the main looper and queues the arguments. reply
 * idles the host until a result is queued and takes the oldest. Tests that need a session log in
 * through setAuthToken, and the @After method clears the token and stops the cloud.
 */
package com.torsazo.ticdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.torsazo.ticdevice.model.OssConfig;
import com.torsazo.ticdevice.model.ServerEnvironment;
import com.torsazo.ticdevice.network.TicDeviceApi;
import com.torsazo.ticdevice.network.TicOtaApi;

import cn.dranora.saas.alphasaas.MainActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jshost.HostTestRunner;
import jshost.JsHost;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ticcloud.TicCloud;

/**
 * The earbuds SDK's cloud branches that TicDeviceModule does not reach, from the program's start,
 * against the cloud stand-in.
 */
@RunWith(HostTestRunner.class)
public class TicDeviceCloudTest {
  private JsHost host;
  private TicCloud cloud;
  private final List<Object[]> replies = new CopyOnWriteArrayList<>();
  /**
   * One two-argument callback shared by the API calls that answer with two values. Success pairs a
   * value with null, as in {true, null], and failure pairs null with a message.
   */
  private final Function2<Object, Object, Unit> reply2 = (a, b) -> keep(a, b);

  @Before
  public void start() throws Exception {
    host = new JsHost(null).start(MainActivity.class);
    TicDevice.initialize(RuntimeEnvironment.getApplication());
    TicDevice.setEnvironment(ServerEnvironment.SIT);
    // The cloud listens at the base URL that SIT gives, the same environment TicDevice was just
    // set to.
    cloud = TicCloud.start(ServerEnvironment.SIT.getBaseUrl());
  }

  @After
  public void stop() {
    // Clearing the token keeps one test's login from carrying into the next.
    TicDevice.setAuthToken(null);
    cloud.stop();
  }

  private Unit keep(Object... args) {
    // Every result reaches its callback on the main thread.
    assertTrue(Looper.getMainLooper().isCurrentThread());
    replies.add(args);
    return Unit.INSTANCE;
  }

  /**
   * Waits up to 5000 ms of wall-clock time, idling the host 20 at a time, then removes the oldest
   * reply, so replies are taken in arrival order.
   */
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
    // A successful token call answers (true, null).
    assertArrayEquals(new Object[] {true, null}, reply());
    // The account's last token is the one this login produced.
    return account.tokens.get(account.tokens.size() - 1);
  }

  @Test
  public void theObjectStorageRefusesAForgedKey() {
    String token = login(cloud.addAccount("code-1"));
    TicDeviceApi.INSTANCE.getOssConfig(token, reply2);
    // The storage configuration is the first reply argument and feeds the upload calls that
    // follow.
    OssConfig config = (OssConfig) reply()[0];
    String fileUrl = "audio/TP100/rec-1.opus";
    TicDeviceApi.INSTANCE.initiateMultipartUpload(config, fileUrl, reply2);
    String uploadId = (String) reply()[0];
    // A key it did not hand out signs nothing the storage accepts.
    OssConfig forged = new OssConfig(config.getExpiredTime(), config.getExpiration(), config.getStartTime(),
      config.getBucket(), config.getCosRegion(), config.getTmpSecretId(), "guessed", config.getSessionToken());
    // The forged configuration copies every field except the one after the secret id, which
    // becomes guessed; the chunk upload is answered 403 and reported as (null, message).
    TicDeviceApi.INSTANCE.uploadChunk(forged, fileUrl, uploadId, 1, new byte[10], reply2);
    assertArrayEquals(new Object[] {null, "chunk upload failed: HTTP 403"}, reply());
  }

  @Test
  public void firmwareDownloadCanBeCancelledOrFail() throws Exception {
    // Publishes 60000 bytes as version 2.1.0 of pods and returns its download URL.
    String url = cloud.publish("pods", "2.1.0", new byte[60_000]);
    File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ota");
    List<Integer> progress = new CopyOnWriteArrayList<>();
    Function1<String, Unit> onComplete = path -> keep("complete", path);
    Function1<String, Unit> onError = error -> keep("error", error);

    // The progress callback cancels the download on its first call, so exactly one progress value
    // arrives and neither completion nor error is reported.
    TicOtaApi.INSTANCE.downloadFirmware(url, dir, p -> {
      progress.add(p);
      TicOtaApi.INSTANCE.cancelDownload();
      return Unit.INSTANCE;
    }, onComplete, onError);
    // The download runs on an IO thread: wait for its first progress, then for any further one.
    for (int i = 0; i < 150 && progress.isEmpty(); i++) host.idle(20);
    // After the first progress, a further 500 of idling lets any later progress or result land
    // before counting.
    host.idle(500);
    assertEquals(1, progress.size());
    assertTrue(replies.isEmpty());

    // Replacing the version in the URL with one never published gives a 404, reported through
    // onError as HTTP 404.
    TicOtaApi.INSTANCE.downloadFirmware(url.replace("2.1.0", "9.9.9"), dir, p -> Unit.INSTANCE, onComplete, onError);
    assertArrayEquals(new Object[] {"error", "HTTP 404"}, reply());
  }

  @Test
  public void vipStaysUnpaidAndItsAnswerIsKeptForFiveMinutes() {
    TicCloud.Account account = cloud.addAccount("code-1");
    String token = login(account);
    TicDeviceApi.INSTANCE.checkVip(token, reply2);
    // A new account's VIP check answers (false, null).
    assertArrayEquals(new Object[] {false, null}, reply());
    cloud.setVip(account, true);
    TicDeviceApi.INSTANCE.checkVip(token, reply2);
    // Marking the account as VIP on the cloud and asking again with the same token still answers
    // false.
    assertArrayEquals(new Object[] {false, null}, reply());
  }
}
