/*
 * Drives PlatformDecoderPlayer over Robolectric's MediaExtractor and MediaCodec shadows, with a
 * pass-through decoder so each 4096-byte input buffer comes out as one frame event for the
 * listener handle. The tests check playback to the end, looping until stop without a second start
 * restarting or blocking, and the errors reported for a file with only a video track and for a
 * missing file. Decode threads are found by their name so the loop test can confirm they all end
 * after stop.
 */
package com.alivc.component.player.bgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.alivc.component.player.BGMPlayerEventJNI;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jshost.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(HostTestRunner.class)
public class PlatformDecoderPlayerTest {
  private final PlatformDecoderPlayer player = new PlatformDecoderPlayer(RuntimeEnvironment.getApplication());

  /** A file of 16-bit PCM made here; Robolectric's extractor serves the track registered for its path. */
  private static String file(String mime, int bytes) throws Exception {
    File file = File.createTempFile("bgm", ".pcm");
    file.deleteOnExit();
    byte[] pcm = new byte[bytes];
    Files.write(file.toPath(), pcm);
    // An audio mime gives a 48 kHz stereo track; any other gives a 16×16 video track, which the
    // player is expected to reject for lacking audio.
    MediaFormat format = mime.startsWith("audio")
        ? MediaFormat.createAudioFormat(mime, 48000, 2) : MediaFormat.createVideoFormat(mime, 16, 16);
    // 1,500,000 µs is the 1500 ms that getDuration is expected to report.
    format.setLong(MediaFormat.KEY_DURATION, 1_500_000);
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm);
    // The decoder copies input to output with 4096-byte buffers, so each frame is one 4096-byte
    // chunk of the file.
    ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    return file.getPath();
  }

  private static List<String> await(long handle, String event, int times) throws Exception {
    for (int i = 0; i < 500; i++) {
      List<String> received = BGMPlayerEventJNI.received(handle);
      // Counts exact matches, so a test can wait for an event to have occurred a given number of
      // times; unlike the adapter test, no looper is advanced.
      if (received.stream().filter(event::equals).count() >= times) return received;
      Thread.sleep(10);
    }
    throw new AssertionError("no " + event + " in " + BGMPlayerEventJNI.received(handle));
  }

  private static long frames(long handle) {
    return BGMPlayerEventJNI.received(handle).stream().filter(e -> e.startsWith("frame ")).count();
  }

  /** Whether a decode thread is still running after waiting for them. */
  private static boolean joinDecodeThreads() throws InterruptedException {
    boolean running = false;
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("BGMPlayerPlatformAPI")) {
        // Each such thread gets up to 5 s to end; one still alive after that makes the result
        // true.
        thread.join(5000);
        running |= thread.isAlive();
      }
    }
    return running;
  }

  @Test
  public void playsTheFileToItsEndThroughTheListenerHandle() throws Exception {
    player.setListenerHandle(21);
    player.setDataSource(file("audio/raw", 4 * 4096));
    player.setAutoPlay(true);
    player.prepare();
    List<String> received = await(21, "state 6", 1);
    // Playback begins with state 3 and ends with state 6 as the last event recorded.
    assertEquals("state 3", received.get(0));
    assertEquals("state 6", received.get(received.size() - 1));
    // 4096 bytes of 16-bit stereo are 1024 samples per channel.
    assertEquals(4, received.stream().filter("frame 0 1 1024 2 48000 4096"::equals).count());
    assertEquals(1500, player.getDuration());
  }

  @Test
  public void loopsUntilStopped() throws Exception {
    player.setListenerHandle(22);
    player.setDataSource(file("audio/raw", 2 * 4096));
    player.setLoop(true);
    player.start();
    // A two-frame file yields more than four frames only by playing again, so the wait below
    // proves looping.
    await(22, "state 3", 1);
    while (frames(22) <= 4) Thread.sleep(5);
    // Started again while it plays, it goes on playing and the caller is not held.
    Thread again = new Thread(player::start);
    again.start();
    // The timed join keeps a blocking start from hanging the test; isAlive then shows whether it
    // returned.
    again.join(2000);
    assertFalse(again.isAlive());
    // A single state 3 shows the second start did not restart playback.
    assertEquals(1, BGMPlayerEventJNI.received(22).stream().filter("state 3"::equals).count());
    player.stop();
    again.join(5000);
    assertFalse(joinDecodeThreads());
    List<String> received = BGMPlayerEventJNI.received(22);
    // Stop reports state 5; state 6 never appears since a looping file never reaches its end, and
    // stopping mid-decode produces no error.
    assertTrue(received.contains("state 5"));
    assertFalse(received.contains("state 6"));
    assertFalse(received.stream().anyMatch(e -> e.startsWith("error ")));
  }

  @Test
  public void reportsASourceWithoutAudioAndAMissingOne() throws Exception {
    player.setListenerHandle(23);
    player.setDataSource(file("video/avc", 4096));
    // Neither start is waited on: both errors are already recorded when start returns, as the
    // checks below rely on.
    player.start();
    player.setDataSource(new File("/no/such/song.mp3").getPath());
    player.start();
    List<String> received = BGMPlayerEventJNI.received(23);
    // The expected text includes its trailing space.
    assertEquals("error -1 No audio track found in this data source ", received.get(0));
    // Exactly two events, one error per start.
    assertEquals(2, received.size());
    assertTrue(received.get(1), received.get(1).startsWith("error -1 "));
    assertFalse(received.contains("state 3"));
  }
}
