/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK).
 * A local stream starts its capturer at once and passes each captured frame to its attached
 * renderers and, unless muted, to whoever receives it (the conference it is published in); its
 * audio is recorded by the audio device module while it is published. */
package com.calvovex.owt.base;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.audio.LegacyAudioDeviceModule;

import java.util.UUID;
import java.util.function.Consumer;

public class LocalStream extends Stream {
  private final boolean hasVideo;
  private final boolean hasAudio;
  private final StreamSourceInfo.VideoSourceInfo videoSource;
  private int outputWidth;
  private int outputHeight;
  private int outputFps;
  private volatile boolean muted;
  private long framesCaptured;
  private final transient SurfaceTextureHelper surfaceTextureHelper;
  private transient volatile VideoSink receiver;
  private transient Consumer<byte[]> audioReceiver;

  public LocalStream(VideoCapturer videoCapturer, MediaConstraints.AudioTrackConstraints audioConstraints) {
    id = UUID.randomUUID().toString();
    hasVideo = videoCapturer != null;
    hasAudio = audioConstraints != null;
    videoSource = videoCapturer == null ? StreamSourceInfo.VideoSourceInfo.CAMERA : videoCapturer.getVideoSource();
    if (videoCapturer == null) {
      surfaceTextureHelper = null;
      return;
    }
    outputWidth = videoCapturer.getWidth();
    outputHeight = videoCapturer.getHeight();
    outputFps = videoCapturer.getFps();
    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", null);
    videoCapturer.initialize(surfaceTextureHelper, ContextInitialization.applicationContext(), new CapturerObserver() {
      @Override
      public void onCapturerStarted(boolean success) {}

      @Override
      public void onCapturerStopped() {}

      @Override
      public void onFrameCaptured(VideoFrame frame) {
        VideoFrame out = new VideoFrame(outputWidth, outputHeight, frame.getRotation(), frame.getTimestampNs());
        synchronized (LocalStream.this) {
          framesCaptured++;
        }
        render(out);
        VideoSink to = receiver;
        if (to != null && !muted) to.onFrame(out);
      }
    });
    videoCapturer.startCapture(videoCapturer.getWidth(), videoCapturer.getHeight(), videoCapturer.getFps());
  }

  public void setOutputFormat(int width, int height, int fps) {
    outputWidth = width;
    outputHeight = height;
    outputFps = fps;
  }

  public boolean isMuted() {
    return muted;
  }

  public void setMuted(boolean muted) {
    this.muted = muted;
  }

  public boolean hasVideo() {
    return hasVideo;
  }

  public boolean hasAudio() {
    return hasAudio;
  }

  public StreamSourceInfo.VideoSourceInfo videoSource() {
    return videoSource;
  }

  public synchronized long framesCaptured() {
    return framesCaptured;
  }

  /** The conference side that takes this stream's frames once it is published. */
  public void setReceiver(VideoSink receiver) {
    this.receiver = receiver;
  }

  /** The conference side that takes this stream's recorded audio; the audio module records while it is set. */
  public synchronized void setAudioReceiver(Consumer<byte[]> receiver) {
    LegacyAudioDeviceModule module = ContextInitialization.audioDeviceModule();
    if (!hasAudio || module == null) return;
    if (receiver != null) module.startRecording(receiver);
    else if (audioReceiver != null) module.stopRecording(audioReceiver);
    audioReceiver = receiver;
  }

  public void dispose() {
    receiver = null;
    if (surfaceTextureHelper != null) surfaceTextureHelper.dispose();
  }
}
