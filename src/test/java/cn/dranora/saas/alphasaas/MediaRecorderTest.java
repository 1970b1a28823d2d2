/*
 * Drives the MediaRecorder module in the JS host and checks MediaRecorderService. A start runs the
 * service in the foreground and records from the microphone to the given file, and recorder_update
 * events report status and, every 200 ms, progress. A refused foreground start is retried three
 * times, a second apart, before RECORDER_START_ERROR. Pause and resume keep the position
 * continuous, stop releases the recorder even when MediaRecorder.stop throws and ends the service,
 * and in the background recording goes on without progress events. The private recorder field is
 * read by reflection, and newProcess resets lifecycle-process state that Robolectric keeps between
 * tests.
 */
package cn.dranora.saas.alphasaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Service;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jshost.HostTestRunner;
import jshost.JsHost;
import jshost.ShadowServiceHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(HostTestRunner.class)
public class MediaRecorderTest {
  /**
   * The lines as the host records them: the payload is a quoted JSON string, so its inner quotes
   * are backslash-escaped.
   */
  private static final String START = "event recorder_update \"{\\\"recordingStaus\\\":\\\"RECORDER_START\\\"}\"";
  private static final String START_ERROR = "event recorder_update \"{\\\"recordingStaus\\\":\\\"RECORDER_START_ERROR\\\"}\"";

  private static String path() {
    // The same path is compared later with the recorder's output path.
    return new File(RuntimeEnvironment.getApplication().getCacheDir(), "lesson.m4a").getPath();
  }

  /** The recorder the running service records with. */
  private static MediaRecorder recorder() throws Exception {
    // Reads the running service's private recorder field so the test sees the very object the
    // service records with; renaming the field breaks this.
    Field field = MediaRecorderService.class.getDeclaredField("recorder");
    field.setAccessible(true);
    return (MediaRecorder) field.get(ShadowServiceHost.running(MediaRecorderService.class));
  }

  /** The progress events reported since line index from. */
  private static List<JSONObject> progress(JsHost host, int from) throws Exception {
    List<JSONObject> events = new ArrayList<>();
    // from is a line count taken earlier, so only events posted after that point are returned.
    for (String line : host.lines.subList(from, host.lines.size())) {
      if (line.startsWith("event recorder_update") && line.contains("currentPosition")) {
        String json = line.substring("event recorder_update ".length());
        // Wrapping the quoted payload as the value of a dummy key lets JSONObject unquote it; the
        // resulting string is then parsed as the event object.
        events.add(new JSONObject(new JSONObject("{\"v\":" + json + "}").getString("v")));
      }
    }
    return events;
  }

  private static void stop(JsHost host) {
    host.run("MediaRecorder.stopRecorder []");
    // Idling gives the service time to handle the stop before the caller checks anything.
    host.idle(50);
  }

  @Test
  public void startRecorderRecordsToTheFileInTheForegroundAndReportsProgress() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    // runAndAwait returns the first recorder_update line, which must be the plain RECORDER_START.
    assertEquals(START, host.runAndAwait("MediaRecorder.startRecorder [\"" + path() + "\", \"语文\"]", "event recorder_update", 2000));
    MediaRecorderService service = ShadowServiceHost.running(MediaRecorderService.class);
    assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    assertEquals(R.drawable.logo, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
    ShadowMediaRecorder recorder = shadowOf(recorder());
    assertEquals(path(), recorder.getOutputPath());
    assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
    // Waits for the first recording status event before any progress is read.
    host.await("event recorder_update \"{\\\"recordingStaus\\\":\\\"recording\\\"", 2000);
    JSONObject event = progress(host, 0).get(0);
    assertTrue(event.getBoolean("isRecording"));
    assertTrue(event.getLong("currentPosition") > 0);
    assertEquals(-40, event.getInt("currentMetering"));
    stop(host);
  }

  @Test
  public void aStartThatFailsIsRetriedThreeTimesThenReportsStartError() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    // Creates the service without starting a recording, so that Android can refuse its foreground start.
    host.run("MediaRecorder.pauseRecording []");
    MediaRecorderService service = ShadowServiceHost.running(MediaRecorderService.class);
    // From here on, every startForeground call on this service throws the exception Android uses
    // to refuse a foreground start from the background.
    shadowOf(service).setThrowInStartForeground(new ForegroundServiceStartNotAllowedException("background"));
    host.run("MediaRecorder.startRecorder [\"" + path() + "\", \"语文\"]");
    // Three retries, one second apart, then the error.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
    assertFalse(host.lines.contains(START_ERROR));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertTrue(host.lines.contains(START_ERROR));
    // A start that never succeeded must not have sent RECORDER_START at any point.
    assertFalse(host.lines.contains(START));
  }

  @Test
  public void pauseResumeAndStopControlTheRecordingAndStopTheService() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    host.runAndAwait("MediaRecorder.startRecorder [\"" + path() + "\", \"语文\"]", "event recorder_update", 2000);
    host.await("event recorder_update \"{\\\"recordingStaus\\\":\\\"recording\\\"", 2000);
    // Android restarting the sticky service hands it no intent: the recording goes on.
    MediaRecorderService service = ShadowServiceHost.running(MediaRecorderService.class);
    // onStartCommand with a null intent must return START_STICKY and leave the recording running.
    assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 9));
    long pausedAt = SystemClock.elapsedRealtime();
    host.run("MediaRecorder.pauseRecording []");
    // Index of the first line posted after the pause; no progress may appear from here on.
    int paused = host.lines.size();
    // A full second paused, during which five progress ticks would have fallen if the timer had
    // kept running.
    host.idle(1000);
    List<JSONObject> before = progress(host, 0);
    assertTrue(progress(host, paused).isEmpty());
    host.run("MediaRecorder.resumeRecording []");
    // The paused span, including the idle, serves as the upper bound for the position jump checked
    // below.
    long pause = SystemClock.elapsedRealtime() - pausedAt;
    int resumed = host.lines.size();
    // Progress comes from the timer's own thread, every 200 ms.
    for (int i = 0; i < 150 && progress(host, resumed).isEmpty(); i++) host.idle(20);
    List<JSONObject> after = progress(host, resumed);
    assertFalse(after.isEmpty());
    // The position goes on from where it paused: the paused time is left out.
    long last = before.get(before.size() - 1).getLong("currentPosition");
    // Had the paused time been counted, the jump would be at least that span; it must be smaller.
    assertTrue(after.get(0).getLong("currentPosition") - last < pause);
    stop(host);
    assertNull(ShadowServiceHost.running(MediaRecorderService.class));
  }

  /** MediaRecorder as Android has it when no audio was recorded yet: stop throws. */
  @Implements(MediaRecorder.class)
  public static class ShadowRecorderWithoutAudio extends ShadowMediaRecorder {
    /**
     * Only stop is changed; the other calls keep ShadowMediaRecorder's behaviour, so a start still
     * records.
     */
    @Implementation
    @Override
    protected void stop() {
      throw new RuntimeException("stop failed: no audio recorded");
    }
  }

  @Test
  @Config(shadows = ShadowRecorderWithoutAudio.class)
  public void aStopBeforeAnyAudioStillReleasesTheRecorderAndEndsTheProgress() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    host.runAndAwait("MediaRecorder.startRecorder [\"" + path() + "\", \"语文\"]", "event recorder_update", 2000);
    // Taken before stop, because once the service is gone the running lookup no longer finds it.
    MediaRecorder recorder = recorder();
    stop(host);
    int stopped = host.lines.size();
    // 600 ms covers three 200 ms ticks, so a timer left running would show up.
    host.idle(600);
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    assertTrue(progress(host, stopped).isEmpty());
  }

  /**
   * Robolectric keeps static state from test to test: lifecycle-process's startup and its
   * process-wide owner start afresh here, as in a new process.
   */
  private static void newProcess() throws Exception {
    // Clearing AppInitializer's singleton makes androidx.startup run its initializers again, as it
    // would in a new process.
    Field initializer = AppInitializer.class.getDeclaredField("sInstance");
    initializer.setAccessible(true);
    initializer.set(null, null);
    Object owner = ProcessLifecycleOwner.get();
    // Counters go to zero and the sent flags to true, the state ProcessLifecycleOwner has before
    // any activity starts; the field type decides which setter is used.
    for (String name : new String[] {"mStartedCounter", "mResumedCounter", "mPauseSent", "mStopSent"}) {
      Field field = ProcessLifecycleOwner.class.getDeclaredField(name);
      field.setAccessible(true);
      if (field.getType() == int.class) field.setInt(owner, 0); else field.setBoolean(owner, true);
    }
  }

  @Test
  public void inTheBackgroundTheRecorderKeepsRecordingWithoutEvents() throws Exception {
    // Must run before the host starts, so the owner sees this activity's start.
    newProcess();
    JsHost host = new JsHost(null).start(MainActivity.class);
    host.runAndAwait("MediaRecorder.startRecorder [\"" + path() + "\", \"语文\"]", "event recorder_update", 2000);
    host.activity.pause().stop();
    // ProcessLifecycleOwner reports ON_STOP 700 ms after the last activity stops.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    // The extra idle lets events queued before ON_STOP flush out before the index is taken.
    host.idle(250);
    int background = host.lines.size();
    host.idle(600);
    assertTrue(progress(host, background).isEmpty());
    // Only events stop in the background; the recorder itself must still be recording.
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());
    host.activity.start().resume();
    int foreground = host.lines.size();
    // Back in the foreground, progress must resume within about three seconds.
    for (int i = 0; i < 150 && progress(host, foreground).isEmpty(); i++) host.idle(20);
    assertFalse(progress(host, foreground).isEmpty());
    stop(host);
  }
}
