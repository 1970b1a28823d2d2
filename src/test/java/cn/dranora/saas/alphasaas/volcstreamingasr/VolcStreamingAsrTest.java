/*
 * Drives the VolcStreamingAsr module through a JavaScript host, calling init, start, end, cancel
 * and destroy by name and checking the resolve, reject and event lines the host records. The
 * microphone is a Robolectric AudioRecord source that either fills every read with one level or
 * returns a negative code. Recognizer replies are injected by calling the module's engine
 * directly, so no network is involved. Each test starts a fresh host, and tearDown destroys the
 * module and clears the audio source so neither a running capture nor a fake microphone carries
 * over into the next test.
 */
package cn.dranora.saas.alphasaas.volcstreamingasr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import cn.dranora.saas.alphasaas.MainActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(HostTestRunner.class)
public class VolcStreamingAsrTest {
  /**
   * Complete options shared by every test; the first test shows that leaving out resourceId gets
   * an INIT_ERROR that names it.
   */
  private static final String INIT = "VolcStreamingAsr.init [{\"appId\":\"a1\",\"token\":\"Jwt abc\","
      + "\"resourceId\":\"volc.bigasr.sauc.duration\",\"uid\":\"u1\",\"address\":\"wss://asr.local\","
      + "\"uri\":\"/api/v3/sauc/bigmodel_async\",\"maxSpeechDurationMs\":60000}]";

  private JsHost host;

  @After
  public void tearDown() {
    // Destroy stops any run a test left going; host stays null when started() was never reached.
    if (host != null) host.run("VolcStreamingAsr.destroy");
    // The audio source is set through a static call, so it is reset here or the next test would
    // hear this test's microphone.
    ShadowAudioRecord.clearSource();
  }

  private JsHost started(boolean micAllowed) throws Exception {
    // Each call builds a new host around a started MainActivity and keeps it in the field so
    // tearDown can destroy its module.
    host = new JsHost(null).start(MainActivity.class);
    // Permission is granted after the activity starts; passing false lets a test see the refusal
    // first and grant the permission later, as the second test does.
    if (micAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    return host;
  }

  /** A microphone that hears a steady level, or fails every read with the given code. */
  private static void microphone(short level, int failure) {
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        // Any negative failure is returned as the read result without touching the buffer, so
        // every read fails with that code; 0 selects fill mode.
        if (failure < 0) return failure;
        // Fills exactly the requested span, so every sample has the same value and the computed
        // volume stays constant across reads.
        Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, level);
        return sizeInShorts;
      }
    });
  }

  private static void feed(JsHost host, int type, String message) throws Exception {
    // The engine is private to the module, so it is read by reflection; replies then go straight
    // into the engine's message handler as if the recognizer had sent them.
    Field field = VolcStreamingAsrModule.class.getDeclaredField("engine");
    field.setAccessible(true);
    // The length passed is the UTF-8 byte count, which differs from the string length for the
    // Chinese texts used below.
    byte[] data = message.getBytes(StandardCharsets.UTF_8);
    ((VolcStreamingAsrEngine) field.get(host.module("VolcStreamingAsr"))).onSpeechMessage(type, data, data.length);
  }

  @Test
  public void initResolvesAndRejectsMissingRequiredOptions() throws Exception {
    started(false);
    // The prefix "re" matches both a resolve line and a reject line, so one wait covers either
    // outcome.
    assertEquals("resolve null", host.runAndAwait(INIT, "re", 2000));
    assertEquals("reject INIT_ERROR resourceId is required",
        host.runAndAwait("VolcStreamingAsr.init [{\"appId\":\"a1\",\"token\":\"t\"}]", "re", 2000));
  }

  @Test
  public void startNeedsTheMicrophoneThenReportsStartAndVolume() throws Exception {
    started(false);
    microphone((short) 16384, 0);
    host.runAndAwait(INIT, "resolve", 2000);
    // Without RECORD_AUDIO the start promise rejects instead of opening the microphone.
    assertEquals("reject PERMISSION_ERROR RECORD_AUDIO permission not granted",
        host.runAndAwait("VolcStreamingAsr.start [\"r0\"]", "re", 2000));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    host.runAndAwait("VolcStreamingAsr.start [\"r1\"]", "resolve", 2000);
    // The refused run left no trace: the started event belongs to r1.
    assertEquals("event VolcStreamingAsrEngineStart {\"runId\":\"r1\"}", host.await("event VolcStreamingAsrEngineStart", 1000));
    // A steady level of 16384 is half of the 32768 range of 16-bit samples, matching the expected
    // volume of 0.5, and getVolume returns the same value.
    assertEquals("event VolcStreamingAsrVolume {\"volume\":0.5,\"runId\":\"r1\"}", host.await("event VolcStreamingAsrVolume", 1000));
    assertEquals("resolve 0.5", host.runAndAwait("VolcStreamingAsr.getVolume", "re", 1000));
  }

  @Test
  public void endCancelAndDestroyStopTheirRuns() throws Exception {
    started(true);
    host.runAndAwait(INIT, "resolve", 2000);
    // These calls are not awaited, so the ordered check below relies on the module handling them
    // in the order they were made.
    host.run("VolcStreamingAsr.start [\"r1\"]");
    // A new start stops the running one first, so its stop comes before the new start.
    host.run("VolcStreamingAsr.start [\"r2\"]");
    host.run("VolcStreamingAsr.end");
    host.run("VolcStreamingAsr.start [\"r3\"]");
    host.run("VolcStreamingAsr.cancel");
    host.run("VolcStreamingAsr.start [\"r4\"]");
    host.run("VolcStreamingAsr.destroy");
    // End, cancel, destroy and a repeated start must each give exactly one Stop event for the run
    // they end.
    String[] expected = {"Start r1", "Stop r1", "Start r2", "Stop r2", "Start r3", "Stop r3", "Start r4", "Stop r4"};
    StringBuilder seen = new StringBuilder();
    for (String line : host.lines) {
      if (line.startsWith("event VolcStreamingAsrEngine")) {
        // The space searched for from index 6 is the one after the event name, since "event " is
        // six characters; for "event VolcStreamingAsrEngineStart {...}" this cuts out "Start", and
        // runId is read from the JSON beginning at the first brace.
        seen.append(line.substring("event VolcStreamingAsrEngine".length(), line.indexOf(' ', 6)))
            .append(' ').append(new JSONObject(line.substring(line.indexOf('{'))).getString("runId")).append(',');
      }
    }
    // Every collected entry ends with a comma, so the expected list gets one appended too.
    assertEquals(String.join(",", expected) + ",", seen.toString());
    // Lines recorded from here on show whether the microphone kept reporting volume after destroy.
    int before = host.lines.size();
    host.idle(300);
    assertFalse(host.lines.subList(before, host.lines.size()).stream().anyMatch(l -> l.contains("Volume")));
    // Destroy drops the initialized engine, so a later start rejects until init runs again.
    assertEquals("reject START_ERROR Engine not initialized", host.runAndAwait("VolcStreamingAsr.start [\"r5\"]", "re", 1000));
  }

  @Test
  public void engineErrorsReachJsWithTheRunId() throws Exception {
    started(true);
    // Every read fails with -3, and that code is expected back as errCode on the error event for
    // run r1.
    microphone((short) 0, -3);
    host.runAndAwait(INIT, "resolve", 2000);
    host.runAndAwait("VolcStreamingAsr.start [\"r1\"]", "resolve", 2000);
    JSONObject error = new JSONObject(host.await("event VolcStreamingAsrError", 1000).substring("event VolcStreamingAsrError ".length()));
    assertEquals("r1", error.getString("runId"));
    assertEquals(-3, error.getInt("errCode"));
    // A handshake failure is classified from the status in its message.
    feed(host, 1003, "{\"error\":\"websocket handshake failed, Response Code: 403\",\"reqid\":\"q9\"}");
    // A short idle lets the injected reply reach the host before the last recorded line is read;
    // the check assumes nothing is emitted after it.
    host.idle(50);
    String last = host.lines.get(host.lines.size() - 1);
    JSONObject handshake = new JSONObject(last.substring("event VolcStreamingAsrError ".length()));
    assertEquals(403, handshake.getInt("httpStatus"));
    assertEquals("ENV_POLICY_FORBIDDEN", handshake.getString("failureCategory"));
    assertEquals("q9", handshake.getString("reqid"));
    assertEquals("r1", handshake.getString("runId"));
  }

  @Test
  public void resultMessagesBecomePartialAndFinalText() throws Exception {
    started(true);
    host.runAndAwait(INIT, "resolve", 2000);
    host.runAndAwait("VolcStreamingAsr.start [\"r1\"]", "resolve", 2000);
    // The top-level text is empty, so the partial text comes from the utterance, and reqid is
    // carried onto the event.
    feed(host, 1201, "{\"result\":{\"text\":\"\",\"utterances\":[{\"text\":\"今天\",\"definite\":false}]},\"reqid\":\"q1\"}");
    JSONObject partial = new JSONObject(host.await("event VolcStreamingAsrPartial", 1000).substring("event VolcStreamingAsrPartial ".length()));
    assertEquals("今天", partial.getString("text"));
    assertEquals("r1", partial.getString("runId"));
    assertEquals("q1", partial.getString("reqid"));
    // Here result is an array and its only utterance is definite; the awaited prefix shows
    // displayText holding the whole sentence.
    feed(host, 1201, "{\"result\":[{\"text\":\"今天天气好。\",\"utterances\":[{\"definite\":true}]}]}");
    assertTrue(host.await("event VolcStreamingAsrPartial {\"displayText\":\"今天天气好。\"", 1000).contains("\"definite\":true"));
    // An empty final commits the sentence in progress and shows the whole transcript.
    feed(host, 1204, "{\"result\":{\"text\":\"\"}}");
    JSONObject fin = new JSONObject(host.await("event VolcStreamingAsrFinal", 1000).substring("event VolcStreamingAsrFinal ".length()));
    // text is empty because this final carried none, while displayText still holds the committed
    // transcript.
    assertEquals("", fin.getString("text"));
    assertEquals("今天天气好。", fin.getString("displayText"));
    assertTrue(fin.getBoolean("isFinal"));
    // An empty partial commits the sentence before it, so the next one follows it.
    feed(host, 1201, "{\"result\":{\"text\":\"明天\"}}");
    feed(host, 1201, "{\"result\":{\"text\":\"\"}}");
    feed(host, 1201, "{\"result\":{\"text\":\"去\"}}");
    // The first text is shown as the sentence in progress, the empty partial commits it after the
    // earlier sentence, and the last text starts a new sentence, giving the concatenation awaited
    // here.
    host.await("event VolcStreamingAsrPartial {\"displayText\":\"今天天气好。明天去\"", 1000);
    // Once the run has stopped, late results are dropped.
    host.runAndAwait("VolcStreamingAsr.end", "event VolcStreamingAsrEngineStop", 1000);
    int before = host.lines.size();
    feed(host, 1201, "{\"text\":\"迟到\"}");
    host.idle(50);
    // No line containing the late text may appear after the stop.
    assertFalse(host.lines.subList(before, host.lines.size()).stream().anyMatch(l -> l.contains("迟到")));
  }
}
