/*
 * Stand-in for the customised WebRTC audio device module (org.webrtc.audio, a native library):
 * while a local audio stream is published, it reads the microphone in 10 ms chunks and hands each
 * chunk to the samples-ready callback, which may overwrite it, before the chunk is sent.
 */
package org.webrtc.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.function.Consumer;

public class LegacyAudioDeviceModule {
  private static final int SAMPLE_RATE = 48000;
  /** 10 ms of 16-bit mono samples. */
  private static final int CHUNK_BYTES = SAMPLE_RATE / 100 * 2;

  public static class AudioSamples {
    private final byte[] data;
    private final int offset;

    public AudioSamples(byte[] data, int offset) {
      this.data = data;
      this.offset = offset;
    }

    public byte[] getData() {
      return data;
    }

    public int getOffset() {
      return offset;
    }
  }

  public interface SamplesReadyCallback {
    void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
  }

  private volatile SamplesReadyCallback samplesReadyCallback;
  private volatile Consumer<byte[]> sender;
  private volatile Thread recorder;

  public void setSamplesReadyCallback(SamplesReadyCallback callback) {
    samplesReadyCallback = callback;
  }

  /** Starts reading the microphone; each chunk goes to sender once the callback has had it. */
  public synchronized void startRecording(Consumer<byte[]> sender) {
    this.sender = sender;
    if (recorder != null) return;
    recorder = new Thread(this::record, "AudioRecordThread");
    recorder.start();
  }

  /** Stops reading, unless another sender has taken the microphone since. */
  public synchronized void stopRecording(Consumer<byte[]> sender) {
    if (this.sender != sender) return;
    this.sender = null;
    if (recorder != null) recorder.interrupt();
    recorder = null;
  }

  private void record() {
    AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), CHUNK_BYTES * 2));
    if (record.getState() != AudioRecord.STATE_INITIALIZED) {
      record.release();
      return;
    }
    record.startRecording();
    long started = System.currentTimeMillis();
    try {
      for (long chunks = 1; recorder == Thread.currentThread(); chunks++) {
        byte[] data = new byte[CHUNK_BYTES];
        if (record.read(data, 0, data.length) < 0) return;
        SamplesReadyCallback callback = samplesReadyCallback;
        if (callback != null) callback.onWebRtcAudioRecordSamplesReady(new AudioSamples(data, 0));
        Consumer<byte[]> to = sender;
        if (to != null) to.accept(data);
        // A microphone hands out a chunk every 10 ms.
        long wait = started + chunks * 10 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      record.stop();
      record.release();
    }
  }
}
