/*
 * Plays a generated AAC file through AliPlayerAdapter and checks, from the events recorded for a
 * listener handle, the state sequence, the duration and progress, and that decoded frames come in
 * a fixed PCM format with timestamps that follow the running sample count. A second test points
 * the adapter at a missing file and expects the player's error to be relayed with its code and
 * message.
 */
package com.alivc.component.player.bgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alivc.component.player.BGMPlayerEventJNI;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import jshost.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class AliPlayerAdapterTest {
  private final AliPlayerAdapter adapter = new AliPlayerAdapter(RuntimeEnvironment.getApplication());

  /** An AAC (ADTS) file of 20 frames at 44.1 kHz: 464 ms. */
  private static String song() throws Exception {
    // Twenty 16-byte frames, each a 7-byte header followed by zero bytes; an AAC frame carries
    // 1024 samples, so 20 frames are 20480 samples, 464 ms at 44.1 kHz.
    byte[] data = new byte[20 * 16];
    for (int offset = 0; offset < data.length; offset += 16) {
      byte[] header = {(byte) 0xff, (byte) 0xf1, (byte) 0x50, (byte) 0x80, (byte) (16 >> 3), (byte) ((16 & 7) << 5 | 0x1f), (byte) 0xfc};
      System.arraycopy(header, 0, data, offset, header.length);
    }
    File file = File.createTempFile("bgm", ".aac");
    file.deleteOnExit();
    Files.write(file.toPath(), data);
    return file.getPath();
  }

  private static List<String> await(long handle, String prefix) throws Exception {
    for (int i = 0; i < 500; i++) {
      List<String> received = BGMPlayerEventJNI.received(handle);
      if (received.stream().anyMatch(e -> e.startsWith(prefix))) return received;
      // Each poll advances the main looper by 10 ms as well as sleeping, so callbacks posted there
      // are delivered; 500 polls bound the wait.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(5);
    }
    throw new AssertionError("no " + prefix + " in " + BGMPlayerEventJNI.received(handle));
  }

  @Test
  public void playsTheSongThroughThePlayerSdkAndReportsToTheListenerHandle() throws Exception {
    // Events are stored per handle, so each test uses its own number.
    adapter.setListenerHandle(31);
    adapter.setDataSource(song());
    adapter.setAutoPlay(true);
    adapter.prepare();
    List<String> received = await(31, "state 6");
    assertEquals(List.of("state 1", "state 2", "state 3"), received.subList(0, 3));
    assertEquals(464, adapter.getDuration());
    assertTrue(received.contains("progress 464"));
    // Frames in the forced format (s16, stereo, 44.1 kHz), one after the other up to the end.
    long samples = 0;
    for (String event : received) {
      if (!event.startsWith("frame ")) continue;
      String[] f = event.split(" ");
      // The timestamp in microseconds must match the samples already delivered, within 1 ms: after
      // 1024 samples it is 1024 × 1,000,000 / 44100 = 23219.
      assertEquals(samples * 1000_000 / 44100, Long.parseLong(f[1]), 1000);
      assertEquals(List.of("1", "2", "44100"), List.of(f[2], f[4], f[5]));
      // The byte count is samples × 4, two channels of 2-byte samples.
      assertEquals(Long.parseLong(f[3]) * 4, Long.parseLong(f[6]));
      samples += Long.parseLong(f[3]);
    }
    // 464 × 44100 / 1000 = 20462 samples in all.
    assertEquals(464 * 44100 / 1000, samples);
  }

  @Test
  public void reportsThePlayersErrorWithItsCode() throws Exception {
    adapter.setListenerHandle(32);
    adapter.setDataSource(new File("/no/such/song.aac").getPath());
    adapter.prepare();
    List<String> received = await(32, "error ");
    // The list holds nothing else: state 1, then state 7, then the error with code -1 and a
    // message naming the path.
    assertEquals(List.of("state 1", "state 7", "error -1 Cannot read /no/such/song.aac. ERROR_DATASOURCE_NOT_FOUND"), received);
  }
}
