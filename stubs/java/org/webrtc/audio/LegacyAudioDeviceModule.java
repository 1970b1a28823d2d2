/*
 * Stand-in for the customised WebRTC audio device module (org.webrtc.audio, a native library):
 * keeps the samples-ready callback that may overwrite each recorded chunk before it is sent.
 */
package org.webrtc.audio;

public class LegacyAudioDeviceModule {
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

  public void setSamplesReadyCallback(SamplesReadyCallback callback) {
    samplesReadyCallback = callback;
  }
}
