/*
 * Runs FFPlayerServiceModule end to end in the JS host, against local audio and HLS servers, with
 * AppEnv pointing the API base URL at the HLS server. Calls go through host.run as
 * "FFPlayer.method [args]" and come back as resolve or reject lines. The service reports its state
 * as audio_setMessage events whose payload is a JSON string. Tests consume those events per
 * msgType through message, which keeps in taken where each type was last found, so repeated types
 * such as playStatusChange are read one after another. Playback, HLS keys, engine errors and
 * retries, secure downloads, pending download events and bind failure are covered.
 */
package cn.dranora.saas.alphasaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import appenv.AppEnv;
import audiomedia.AudioMediaServer;
import hlsmedia.HlsMediaServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import jshost.HostTestRunner;
import jshost.JsHost;
import jshost.ShadowServiceHost;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class FFPlayerServiceTest {
  private AudioMediaServer audio;
  private HlsMediaServer hls;
  private JsHost host;
  /** Per message type, the index of the line after the last one taken. */
  private final Map<String, Integer> taken = new HashMap<>();

  @Before
  public void start() throws Exception {
    audio = AudioMediaServer.start(0);
    hls = HlsMediaServer.start(0);
    AppEnv.use("{\"apiBaseURL\":\"" + hls.url("/api/") + "\"}");
    host = new JsHost(null).start(MainActivity.class);
  }

  @After
  public void stop() throws Exception {
    // Clears the env override set in start, then shuts both servers down.
    AppEnv.use(null);
    audio.stop();
    hls.stop();
  }

  private JSONObject message(String type) throws Exception {
    return message(host, taken, type);
  }

  /** The next audio_setMessage of that type after the last one taken. */
  public static JSONObject message(JsHost host, Map<String, Integer> taken, String type) throws Exception {
    // Waits up to ten seconds in total, idling the host for 20 ms between scans so the service can
    // post more events.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      // Scanning resumes after the last line taken for this type only, so lines of other types
      // wait for their own calls and the order between different types is not enforced.
      for (int i = taken.getOrDefault(type, 0); i < host.lines.size(); i++) {
        String line = host.lines.get(i);
        if (!line.startsWith("event audio_setMessage ")) continue;
        // The 23 characters skipped are "event audio_setMessage ". The rest is a JSON string
        // literal, which the tokenizer unquotes before the inner text is parsed as the message
        // object.
        JSONObject message = new JSONObject((String) new JSONTokener(line.substring(23)).nextValue());
        if (message.getString("msgType").equals(type)) {
          // The next call for this type starts after this line; for example, a second
          // playStatusChange lookup skips the first one.
          taken.put(type, i + 1);
          return message;
        }
      }
      if (System.currentTimeMillis() > end) throw new AssertionError("no " + type + " in " + host.lines);
      host.idle(20);
    }
  }

  private int count(String type) throws Exception {
    int count = 0;
    for (String line : host.lines) {
      // Matches msgType in its backslash-escaped form inside the quoted payload, and counts every
      // matching event whether or not it was taken.
      if (line.startsWith("event audio_setMessage ") && line.contains("\\\"msgType\\\":\\\"" + type + "\\\"")) count++;
    }
    return count;
  }

  private JSONObject info() throws Exception {
    // The resolve value is itself a JSON string, so it is unquoted before being parsed.
    String line = host.runAndAwait("FFPlayer.getAudioInfo", "resolve", 3000);
    return new JSONObject((String) new JSONTokener(line.substring("resolve ".length())).nextValue());
  }

  private void play(String path, String title, String type) {
    // Passes the path, a content id and an activation id built as c- and a- plus the title, then
    // the title and the type. It waits for initPlay to resolve before calling playAudio, so
    // playback starts on the prepared item.
    host.runAndAwait("FFPlayer.initPlay [" + JSONObject.quote(path) + ",\"c-" + title + "\",\"a-" + title + "\","
        + JSONObject.quote(title) + "," + JSONObject.quote(type) + "]", "resolve", 3000);
    host.run("FFPlayer.playAudio");
  }

  private String download(String url, String out) {
    // The call returns at once; the outcome arrives later as download, downloadSuccess or
    // downloadFail events. The output path is returned for later checks.
    host.run("FFPlayer.download [" + JSONObject.quote(url) + "," + JSONObject.quote(out) + "]");
    return out;
  }

  private static String packagePath(String name) {
    // Packages go under external files in an alpha-local-summary/user1/course1 folder.
    return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
        "alpha-local-summary/user1/course1/" + name).getAbsolutePath();
  }

  @Test
  public void playsARemoteFileThroughTheEngine() throws Exception {
    assertEquals(hls.url("/api/"), ((FFPlayerServiceModule) host.module("FFPlayer")).getConstants().get("API_BASE_URL"));
    play(audio.url("/audio/4.wav"), "Lesson", "audio");
    assertEquals("free", message("init").getString("status"));
    assertEquals("c-Lesson", message("loading").getString("contentId"));
    // Durations are reported in whole seconds as strings; 4.wav yields 4.
    assertEquals("4", message("duration").getString("duration"));
    assertEquals("play", message("ready").getString("status"));
    assertEquals("true", message("playStatusChange").getString("isPlay"));
    // While playing, the service must be in the foreground with the app logo as its small icon.
    Notification playing = shadowOf(ShadowServiceHost.running(FFplayerService.class)).getLastForegroundNotification();
    assertEquals(R.drawable.logo, playing.getSmallIcon().getResId());
    assertEquals("1", message("positionChange").getString("position"));

    host.run("FFPlayer.pauseAudio");
    assertEquals("false", message("playStatusChange").getString("isPlay"));
    host.run("FFPlayer.seekTo [2]");
    message("readySeek");
    host.run("FFPlayer.setRate [2]");
    // The status is read while paused, after a seek to second 2 and a rate of 2.
    JSONObject paused = info();
    assertEquals("pause", paused.getString("status"));
    assertEquals("2.0", paused.getString("audioSpeed"));
    assertEquals("4", paused.getString("audioDuration"));

    // Two seconds are left, at twice the speed.
    long resumed = android.os.SystemClock.uptimeMillis();
    host.run("FFPlayer.playAudio");
    message("stop");
    long played = android.os.SystemClock.uptimeMillis() - resumed;
    // The expected play time is about 1000 ms; the bounds leave room for scheduling delays either
    // way.
    assertTrue(String.valueOf(played), played >= 900 && played < 1900);
    assertEquals("free", info().getString("status"));

    host.runAndAwait("FFPlayer.closeAudio", "resolve", 2000);
    JSONObject closed = message("closeAudio");
    assertEquals("a-Lesson", closed.getString("activationId"));
    // closeAudio clears playUrl but still reports the activation id.
    assertEquals("", closed.getString("playUrl"));
  }

  @Test
  public void playsHlsTsAndMeetingRecordsThroughThePlayer() throws Exception {
    play(hls.url("/audio/index.m3u8"), "Meeting", "meetingRecord");
    // The HLS playlist adds up to six seconds.
    assertEquals("6", message("duration").getString("duration"));
    message("ready");
    // The key came from the key API that env.json's apiBaseURL names.
    assertTrue(hls.requests.contains("/api/keys/audio.key"));
    // Leaving the page keeps playback going; the pageChange event still reports play, with an
    // empty page URL.
    host.runAndAwait("FFPlayer.leaveAudioPage", "resolve", 2000);
    JSONObject left = message("pageChange");
    assertEquals("play", left.getString("status"));
    assertEquals("", left.getString("currentPageUrl"));

    File ts = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.ts");
    // A local MPEG-TS file with no playlist is written to internal files, so a plain local path
    // gets played.
    Files.write(ts.toPath(), HlsMediaServer.ts(false, true, 0, 3.0));
    play(ts.getAbsolutePath(), "Clip", "audio");
    assertEquals("Clip", message("duration").getString("audioTitle"));
    message("ready");

    // The /badkey playlist fails at the key stage with KEY_INVALID, and the player is left free.
    play(hls.url("/badkey/index.m3u8"), "Bad", "meetingRecord");
    JSONObject error = message("error");
    assertEquals("key", error.getString("stage"));
    assertEquals("KEY_INVALID", error.getString("code"));
    assertEquals("free", error.getString("status"));
  }

  @Test
  public void engineErrorsReachJavaScript() throws Exception {
    // An unreadable source (code 13) is opened again three times, then reported.
    play(audio.url("/audio/missing.wav"), "Missing", "audio");
    JSONObject error = message("error");
    assertEquals("playback", error.getString("stage"));
    assertEquals("13", error.getString("code"));
    // Four loading events are expected, the first open plus three retries, and the server sees the
    // same four requests.
    assertEquals(4, count("loading"));
    assertEquals(4, audio.requests.stream().filter("/audio/missing.wav"::equals).count());

    // This error is reported after a single request, so it is not retried.
    play(audio.url("/audio/text.wav"), "Text", "audio");
    assertEquals("2", message("error").getString("code"));
    assertEquals(1, audio.requests.stream().filter("/audio/text.wav"::equals).count());
  }

  @Test
  public void downloadsSecureHlsIntoAPackageThatPlaysOffline() throws Exception {
    String out = download(hls.url("/audio/index.m3u8"), packagePath("lesson.ehls"));
    download(hls.url("/av/index.m3u8"), packagePath("other.ehls"));
    // A second download started while the first is running is refused at once with DOWNLOAD_BUSY,
    // carrying its own output path.
    JSONObject busy = message("downloadFail");
    assertEquals("DOWNLOAD_BUSY", busy.getString("code"));
    assertEquals(packagePath("other.ehls"), busy.getString("outputPath"));
    JSONObject progress = message("download");
    // The first progress event reports 2 of 6 seconds downloaded.
    assertEquals("6", progress.getString("total"));
    assertEquals("2", progress.getString("downloadedDuration"));
    JSONObject done = message("downloadSuccess");
    assertEquals(out, done.getString("localPath"));
    // The .ehls package is a directory, not a single file.
    assertTrue(new File(out).isDirectory());

    String consume = "FFPlayer.consumePendingDownloadEvent [" + JSONObject.quote(out) + "]";
    // The final event stored for that path is handed over once; the second call resolves null.
    JSONObject handed = new JSONObject(host.runAndAwait(consume, "resolve", 3000).substring("resolve ".length()));
    assertEquals("downloadSuccess", handed.getString("msgType"));
    assertEquals("resolve null", host.runAndAwait(consume, "resolve", 3000));
    // Staging and the task record are gone.
    assertEquals(0, new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "secure-hls-download").list().length);

    // The downloaded package plays from its local path with the same six second duration.
    play(out, "Offline", "audio");
    assertEquals("6", message("duration").getString("duration"));
    message("ready");
  }

  @Test
  public void failedDownloadsAreRetriedOnlyAsThePolicySays() throws Exception {
    String unavailable = download(audio.url("/unavailable/index.m3u8"), packagePath("a.ehls"));
    JSONObject failed = message("downloadFail");
    assertEquals("HTTP_503", failed.getString("code"));
    assertEquals("manifest", failed.getString("stage"));
    // 503 counts as transient, so the manifest is fetched three times before downloadFail.
    assertEquals(3, audio.requests.stream().filter("/unavailable/index.m3u8"::equals).count());
    // Consumes the pending failure so the next download is not refused as busy; "resolve {" waits
    // for a resolve carrying an object.
    host.runAndAwait("FFPlayer.consumePendingDownloadEvent [" + JSONObject.quote(unavailable) + "]", "resolve {", 3000);

    download(hls.url("/missing/index.m3u8"), packagePath("b.ehls"));
    assertEquals("HTTP_404", message("downloadFail").getString("code"));
    // A 404 is not retried: one request only.
    assertEquals(1, hls.requests.stream().filter("/missing/index.m3u8"::equals).count());

    download(hls.url("/audio/index.m3u8"), new File(RuntimeEnvironment.getApplication().getFilesDir(), "x.ehls").getAbsolutePath());
    // Still busy: the 404's event awaits delivery.
    assertEquals("DOWNLOAD_BUSY", message("downloadFail").getString("code"));
  }

  @Test
  public void callsRejectWhenTheServiceCannotBeBound() throws Exception {
    // React Native invalidates its modules when the bridge goes away: no binding is made after it.
    host.module("FFPlayer").invalidate();
    // The reject line carries the error code and then the message.
    assertEquals("reject SERVICE_BIND_FAILED Unable to bind the audio service.",
        host.runAndAwait("FFPlayer.getAudioInfo", "reject", 2000));
  }
}
