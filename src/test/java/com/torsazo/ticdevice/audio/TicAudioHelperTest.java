/*
 * Encodes one second of a 440 Hz tone into fixed-size Opus frames written back to back, then
 * drives TicAudioHelper over that file. Playback is checked by its reported progress, completion
 * and duration. The WAV conversion is checked by its header fields and by decoding the samples
 * back to the tone's frequency and loudness. A file shorter than one frame must fail to convert.
 */
package com.torsazo.ticdevice.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.dranora.saas.alphasaas.MainActivity;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class TicAudioHelperTest {

  /** One second of a 440 Hz tone as the earbuds record it: 20 ms frames, 16 kHz mono, 80 bytes each. */
  private static byte[] toneRecording() throws Exception {
    OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
    encoder.setBitrate(32000);
    // Constant bitrate makes every frame exactly 80 bytes: 32000 bit/s × 0.02 s = 640 bits, so the
    // file is 50 × 80 = 4000 bytes.
    encoder.setUseVBR(false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    short[] pcm = new short[320];
    byte[] packet = new byte[400];
    for (int frame = 0; frame < 50; frame++) {
      for (int i = 0; i < 320; i++) {
        // 320 samples is 20 ms at 16 kHz; the index frame * 320 + i keeps the sine's phase running
        // across frames.
        pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 320 + i) / 16000.0));
      }
      assertEquals(80, encoder.encode(pcm, 0, 320, packet, 0, packet.length));
      out.write(packet, 0, 80);
    }
    return out.toByteArray();
  }

  @Test
  public void anOpusRecordingPlaysAndConvertsToAWavWhoseSamplesDecodeBack() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    File dir = RuntimeEnvironment.getApplication().getFilesDir();
    File recording = new File(dir, "tone.opus");
    Files.write(recording.toPath(), toneRecording());
    TicAudioHelper helper = new TicAudioHelper();

    List<String> seen = new CopyOnWriteArrayList<>();
    helper.playOpusFile(recording.getPath(), new OpusPlaybackListener() {
      @Override public void onProgress(int positionMs, int durationMs) { seen.add(positionMs + "/" + durationMs); }
      @Override public void onCompleted() { seen.add("completed"); }
      @Override public void onError(String message) { seen.add("error " + message); }
    });
    // The duration is 50 frames × 20 ms = 1000 ms.
    assertEquals(1000, helper.getDurationMs());
    // The test waits at most 200 × 10 ms for completion.
    for (int i = 0; i < 200 && !seen.contains("completed"); i++) host.idle(10);
    // The first progress report comes after one 20 ms frame, the last at the full 1000 ms, and
    // completion follows it.
    assertEquals(List.of("20/1000", "1000/1000", "completed"), List.of(seen.get(0), seen.get(seen.size() - 2), seen.get(seen.size() - 1)));
    assertFalse(helper.isPlaying());

    File wav = new File(dir, "tone.wav");
    assertTrue(helper.convertOpusToWavSync(recording.getPath(), wav.getPath()));
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(b.array(), 0, 4));
    // Offset 24 of the 44-byte header is the sample rate, and offset 40 is the data size: 16000
    // samples × 2 bytes for one second.
    assertEquals(16000, b.getInt(24));
    assertEquals(16000 * 2, b.getInt(40));
    // The samples are the tone again: about 880 zero crossings a second, at its loudness.
    int crossings = 0;
    double energy = 0;
    // Samples 1600 to 15999 (the last 0.9 s) are measured; a 440 Hz tone crosses zero 880 times a
    // second, so 0.9 × 880 = 792.
    for (int i = 1600; i < 16000; i++) {
      short s = b.getShort(44 + 2 * i);
      // Byte offset 42 + 2i is the sample just before i.
      if ((s >= 0) != (b.getShort(42 + 2 * i) >= 0)) crossings++;
      energy += (double) s * s;
    }
    assertEquals(792, crossings, 20);
    // The RMS of a sine of amplitude 8000 is 8000/√2, about 5657, over the 14400 samples measured.
    assertEquals(8000 / Math.sqrt(2), Math.sqrt(energy / 14400), 1500);

    // Less than one frame is no recording.
    Files.write(recording.toPath(), new byte[10]);
    assertFalse(helper.convertOpusToWavSync(recording.getPath(), wav.getPath()));
    helper.release();
  }
}
