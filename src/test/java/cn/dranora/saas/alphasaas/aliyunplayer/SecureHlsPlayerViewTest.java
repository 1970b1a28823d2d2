/*
 * Drives SecureHlsPlayerView against encrypted HLS from a local HlsMediaServer and against a local
 * .ehls package. Playback is steered by setting the control_command prop, and results are read
 * from topStatus events. status scans host.lines from index seen onward and moves seen past each
 * match, so successive calls see events in order and never match one line twice; lastStatus reads
 * the newest status instead. Failures arrive as topError events with a stage and a code.
 */
package cn.dranora.saas.alphasaas.aliyunplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.dranora.saas.alphasaas.MainActivity;

import com.alphapaiapp.ffplayerService.EhlsManager;

import hlsmedia.HlsMediaServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class SecureHlsPlayerViewTest {
  private HlsMediaServer server;
  private JsHost host;
  /**
   * Index of the next host.lines entry that status examines. It only moves forward within a test.
   */
  private int seen;

  @Before
  public void start() throws Exception {
    server = HlsMediaServer.start(0);
    host = new JsHost(null).start(MainActivity.class);
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void playsEncryptedHlsUnderControlCommands() throws Exception {
    int tag = host.createView("SecureHlsPlayerView", new JSONObject()
        .put("key_base_url", server.url("/api/"))
        .put("source_url", server.url("/av/index.m3u8"))
        .put("media_type", "video"));
    // The view reports itself prepared with a 6000 ms duration, 2000 ms typical segments and video
    // present.
    JSONObject prepared = status(s -> s.getBoolean("isPrepared"));
    assertEquals(6000, prepared.getLong("duration"));
    assertEquals(2000, prepared.getLong("typicalSegmentDurationMs"));
    assertTrue(prepared.getBoolean("hasVideo"));

    command(tag, "play", null, 1);
    // Waits until playback has passed 1000 ms, then checks the position is still below the 6000 ms
    // duration.
    assertTrue(status(s -> s.getBoolean("isPlaying") && s.getLong("currentTime") >= 1000).getLong("currentTime") < 6000);
    command(tag, "rate", 2.0, 2);
    status(s -> s.getDouble("rate") == 2);
    command(tag, "pause", null, 3);
    long pausedAt = status(s -> !s.getBoolean("isPlaying")).getLong("currentTime");
    host.idle(600);
    // After 600 ms of idling, the newest status still shows the paused position.
    assertEquals(pausedAt, lastStatus().getLong("currentTime"));
    command(tag, "seek", 4500.0, 4);
    // A seek while paused lands on exactly 4500 ms and stays paused.
    status(s -> s.getLong("currentTime") == 4500 && !s.getBoolean("isPlaying"));
  }

  @Test
  public void badKeyOrManifestSendsOnError() throws Exception {
    host.createView("SecureHlsPlayerView", new JSONObject()
        .put("key_base_url", server.url("/api/")).put("source_url", server.url("/badkey/index.m3u8")));
    JSONObject error = new JSONObject(host.await("event topError", 5000).substring("event topError ".length()));
    // A bad key fails in the key stage with KEY_INVALID.
    assertEquals("key", error.getString("stage"));
    assertEquals("KEY_INVALID", error.getString("code"));
    // Clearing the lines stops the next await from matching the previous view's topError.
    host.lines.clear();
    // Without the key base URL the playlist's relative key URI is not served.
    host.createView("SecureHlsPlayerView", new JSONObject().put("source_url", server.url("/av/index.m3u8")));
    error = new JSONObject(host.await("event topError", 5000).substring("event topError ".length()));
    assertEquals("key", error.getString("stage"));
    assertEquals("HTTP_404", error.getString("code"));
    host.lines.clear();
    // A malformed playlist fails in the manifest stage instead.
    host.createView("SecureHlsPlayerView", new JSONObject().put("source_url", server.url("/badmanifest/index.m3u8")));
    error = new JSONObject(host.await("event topError", 5000).substring("event topError ".length()));
    assertEquals("manifest", error.getString("stage"));
    assertEquals("MANIFEST_INVALID", error.getString("code"));
  }

  @Test
  public void playsLocalEhlsPackageOfItsOwnerOnly() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Staging holds the plan's manifest and resources before they are packaged.
    File staging = new File(app.getCacheDir(), "staging");
    SecureHlsResolver resolver = new SecureHlsResolver(app.getCacheDir());
    resolver.setKeyBaseUrl(server.url("/api/"));
    AtomicReference<SecureHlsResolver.DownloadPlan> plan = new AtomicReference<>();
    CountDownLatch done = new CountDownLatch(1);
    // Waits up to 5 s for the callback and uses only the plan, not the error.
    resolver.prepareDownload(new URL(server.url("/av/index.m3u8")), (result, error) -> {
      plan.set(result);
      done.countDown();
    });
    assertTrue(done.await(5, TimeUnit.SECONDS));
    File manifest = new File(staging, "index.m3u8");
    manifest.getParentFile().mkdirs();
    Files.write(manifest.toPath(), plan.get().manifest.getBytes(StandardCharsets.UTF_8));
    // Writes each resource at its localPath under staging. Resources without inline data are read
    // from their remoteUrl.
    for (SecureHlsResolver.Resource resource : plan.get().resources) {
      File target = new File(staging, resource.localPath);
      target.getParentFile().mkdirs();
      byte[] data = resource.getData();
      if (data == null) {
        try (InputStream in = resource.remoteUrl.openStream()) {
          data = in.readAllBytes();
        }
      }
      Files.write(target.toPath(), data);
    }
    File summaries = new File(app.getExternalFilesDir(null), "alpha-local-summary");
    File out = new File(summaries, "user-1/lesson-9/summary.ehls");
    out.getParentFile().mkdirs();
    // Packages the staging folder into user-1's folder under external files, with "user-1" passed
    // as the owner.
    new EhlsManager(app.getCacheDir()).packageDirectory(staging, out, "user-1");

    // The file path itself is passed as source_url.
    int tag = host.createView("SecureHlsPlayerView", new JSONObject().put("source_url", out.getAbsolutePath()));
    JSONObject prepared = status(s -> s.getBoolean("isPrepared"));
    assertEquals(6000, prepared.getLong("duration"));
    command(tag, "play", null, 1);
    status(s -> s.getBoolean("isPlaying") && s.getLong("currentTime") >= 1000);

    // The same package moved under another account's folder does not open.
    File moved = new File(summaries, "user-2/lesson-9/summary.ehls");
    moved.getParentFile().mkdirs();
    assertTrue(out.renameTo(moved));
    host.lines.clear();
    host.createView("SecureHlsPlayerView", new JSONObject().put("source_url", moved.getAbsolutePath()));
    JSONObject error = new JSONObject(host.await("event topError", 5000).substring("event topError ".length()));
    assertEquals("decrypt", error.getString("stage"));
    // Opening the package from user-2's folder fails in the decrypt stage with ACCOUNT_MISMATCH.
    assertEquals("ACCOUNT_MISMATCH", error.getString("code"));
  }

  /**
   * Sets control_command to an object holding action, nonce and, when present, value. For example,
   * seek with 4500.0 and nonce 4 carries all three, while play and pause have no value. Each call
   * here uses a different nonce.
   */
  private void command(int tag, String action, Double value, int nonce) throws Exception {
    JSONObject command = new JSONObject().put("action", action).put("nonce", nonce);
    if (value != null) {
      command.put("value", value);
    }
    host.setProps(tag, new JSONObject().put("control_command", command));
  }

  /**
   * Walks host.lines backwards to the newest status. If there is no status line, i drops below
   * zero and get throws.
   */
  private JSONObject lastStatus() throws Exception {
    for (int i = host.lines.size() - 1; ; i--) {
      if (host.lines.get(i).startsWith("event topStatus ")) {
        return new JSONObject(host.lines.get(i).substring("event topStatus ".length()));
      }
    }
  }

  /** The first status event after the last one matched that matches test, waiting up to 5 s. */
  private JSONObject status(Predicate<JSONObject> test) throws Exception {
    long end = System.currentTimeMillis() + 5000;
    while (true) {
      for (; seen < host.lines.size(); seen++) {
        String line = host.lines.get(seen);
        if (line.startsWith("event topStatus ")) {
          JSONObject status = new JSONObject(line.substring("event topStatus ".length()));
          if (test.test(status)) {
            // The return skips the loop's own increment, so this step is what keeps the matched
            // line from being examined again.
            seen++;
            return status;
          }
        }
      }
      // The deadline is checked only after a full scan, so a match already in lines is returned
      // even after 5 s.
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("no matching status in " + host.lines);
      }
      // Idles the host for 20 ms before scanning the new lines.
      host.idle(20);
    }
  }

  /**
   * test may throw, so lambdas can call JSONObject getters that declare the checked JSONException.
   */
  private interface Predicate<T> {
    boolean test(T value) throws Exception;
  }
}
