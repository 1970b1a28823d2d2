/*
 * Drives the FFPlayer1 JavaScript module inside a JsHost running MainActivity, with WAV files from
 * a local AudioMediaServer whose file number is the length in seconds (8.wav reports duration 8,
 * 3.wav total 3). Each call is a line given to host.run. Replies are read back as JSON by message
 * type through FFPlayerServiceTest.message. The taken map makes a second read of the same type
 * return the next message rather than the same one, so reads must follow the order in which
 * messages arrive. The tests cover play, pause, seek, rate, leaving the page, close, notification
 * and download, then retries on an unreadable source, then rate changes and calls made with no
 * audio loaded.
 */
package cn.dranora.saas.alphasaas.ffplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import audiomedia.AudioMediaServer;

import cn.dranora.saas.alphasaas.FFPlayerServiceTest;
import cn.dranora.saas.alphasaas.MainActivity;
import cn.dranora.saas.alphasaas.R;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class FFPlayerModuleTest {
  private AudioMediaServer audio;
  private JsHost host;
  /** Per message type, the index of the line after the last one taken. */
  private final Map<String, Integer> taken = new HashMap<>();

  @Before
  public void start() throws Exception {
    audio = AudioMediaServer.start(0);
    host = new JsHost(null).start(MainActivity.class);
  }

  @After
  public void stop() {
    audio.stop();
  }

  private JSONObject message(String type) throws Exception {
    // Shared with the service test so both read the host log the same way; taken is updated on
    // each read.
    return FFPlayerServiceTest.message(host, taken, type);
  }

  private void play(String url, String id, String title) {
    // The arguments form a JSON array of url, id and title, each escaped with JSONObject.quote,
    // followed by the fixed type audio.
    host.run("FFPlayer1.initPlay [" + JSONObject.quote(url) + "," + JSONObject.quote(id) + "," + JSONObject.quote(title) + ",\"audio\"]");
    host.run("FFPlayer1.playAudio");
  }

  @Test
  public void playsThroughTheEngineAndDownloads() throws Exception {
    play(audio.url("/audio/8.wav"), "id1", "Lesson");
    assertEquals("Lesson", message("init").getString("currentTitle"));
    assertEquals("id1", message("loading").getString("audioId"));
    assertEquals("8", message("duration").getString("duration"));
    message("ready");
    NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    // Playback posts notification id 1 with the app logo as its small icon.
    assertEquals(R.drawable.app_logo, shadowOf(notifications).getNotification(1).getSmallIcon().getResId());
    assertTrue(Integer.parseInt(message("positionChange").getString("position")) >= 1);

    host.run("FFPlayer1.pauseAudio");
    // Two playStatusChange messages follow the pause; only the second is checked to be false.
    message("playStatusChange");
    assertEquals("false", message("playStatusChange").getString("isPlay"));
    host.run("FFPlayer1.seekTo [6]");
    host.run("FFPlayer1.setRate [1.5]");
    // The reply line is "resolve " followed by a JSON string literal; JSONTokener unquotes it, and
    // the resulting text is parsed again as the info object.
    JSONObject info = new JSONObject((String) new JSONTokener(
        host.runAndAwait("FFPlayer1.getAudioInfo", "resolve", 2000).substring("resolve ".length())).nextValue());
    assertEquals("pause", info.getString("status"));
    assertEquals("1.5", info.getString("audioSpeed"));

    // Two seconds are left, at one and a half times the speed.
    long resumed = SystemClock.uptimeMillis();
    host.run("FFPlayer1.playAudio");
    // Leaving the page while it plays keeps it playing to the end.
    host.run("FFPlayer1.leaveAudioPage");
    assertEquals("play", message("pageChange").getString("status"));
    assertEquals("free", message("stop").getString("status"));
    long played = SystemClock.uptimeMillis() - resumed;
    // Seeking to 6 in the 8-second file leaves 2 s, which at rate 1.5 is about 1333 ms, so the
    // window 1300 to 2500 ms accepts that and rejects normal speed's 2000 ms only at the upper
    // margin.
    assertTrue(String.valueOf(played), played >= 1300 && played < 2500);
    host.run("FFPlayer1.closeAudio");
    // After close the playUrl is empty and notification 1 is gone.
    assertEquals("", message("closeAudio").getString("playUrl"));
    assertNull(shadowOf(notifications).getNotification(1));

    File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lesson.wav");
    // The 3-second file is saved to the given absolute path, and its bytes must equal what
    // AudioMediaServer.wav(3) builds.
    host.run("FFPlayer1.download [" + JSONObject.quote(audio.url("/audio/3.wav")) + "," + JSONObject.quote(out.getAbsolutePath()) + "]");
    JSONObject progress = message("download");
    assertEquals("3", progress.getString("total"));
    assertEquals("0", progress.getString("downloadedDuration"));
    message("downloadSuccess");
    assertArrayEquals(AudioMediaServer.wav(3), Files.readAllBytes(out.toPath()));
  }

  @Test
  public void anUnreadableSourceIsRetriedThreeTimesThenReported() throws Exception {
    play(audio.url("/audio/gone.wav"), "id2", "Gone");
    JSONObject error = message("error");
    assertEquals("13", error.getString("code"));
    assertEquals("", error.getString("status"));
    // Four requests are the first open plus three retries, all made before error code 13 is
    // reported.
    assertEquals(4, audio.requests.stream().filter("/audio/gone.wav"::equals).count());
    assertEquals("retry", message("retry").getString("msgType"));

    // Played again, it is opened again; another audio then plays under its own id.
    message("loading");
    host.run("FFPlayer1.playAudio");
    assertEquals("Gone", message("loading").getString("currentTitle"));
    message("error");
    // Playing again adds exactly one request, from 4 to 5, so the second error comes without
    // another round of retries.
    assertEquals(5, audio.requests.stream().filter("/audio/gone.wav"::equals).count());
    // A different file under a new id plays to ready after the failures.
    play(audio.url("/audio/2.wav"), "id3", "Next");
    assertEquals("id3", message("ready").getString("audioId"));
  }

  @Test
  public void aRateBeforePlayingPlaysAtThatRateAndCallsWithoutAudioDoNotFail() throws Exception {
    File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "first.wav");
    // A download runs before anything has been initialized for playback.
    host.run("FFPlayer1.download [" + JSONObject.quote(audio.url("/audio/1.wav")) + "," + JSONObject.quote(out.getAbsolutePath()) + "]");
    message("downloadSuccess");
    // Closed before anything played, then a rate with nothing to play.
    host.run("FFPlayer1.closeAudio");
    assertEquals("free", message("closeAudio").getString("status"));
    // setRate with nothing loaded must not emit an error line, as the final assertion checks.
    host.run("FFPlayer1.setRate [2]");

    host.run("FFPlayer1.initPlay [" + JSONObject.quote(audio.url("/audio/4.wav")) + ",\"id4\",\"Rate\",\"audio\"]");
    long started = SystemClock.uptimeMillis();
    // No playAudio is sent after initPlay, yet the audio runs to its stop message at speed 2.0.
    host.run("FFPlayer1.setRate [2]");
    assertEquals("2.0", message("stop").getString("audioSpeed"));
    // Four seconds of audio at twice the speed.
    long played = SystemClock.uptimeMillis() - started;
    // Four seconds at rate 2 take about 2000 ms; the 3500 ms bound leaves room for loading but
    // fails at normal speed's 4000 ms.
    assertTrue(String.valueOf(played), played < 3500);
    // Any line in the whole host log that starts with error fails the test, and the log is
    // printed.
    assertFalse(host.lines.toString(), host.lines.stream().anyMatch(line -> line.startsWith("error ")));
  }
}
