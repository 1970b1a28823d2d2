/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK). */
package com.calvovex.owt.conference;

import com.calvovex.owt.base.AudioCodecParameters;
import com.calvovex.owt.base.VideoCodecParameters;

import java.util.ArrayList;
import java.util.List;

public class SubscribeOptions {
  final boolean audio;
  final boolean video;
  final AudioSubscriptionConstraints audioOption;
  final VideoSubscriptionConstraints videoOption;

  private SubscribeOptions(Builder builder) {
    audio = builder.audio;
    video = builder.video;
    audioOption = builder.audioOption;
    videoOption = builder.videoOption;
  }

  public static Builder builder(boolean subscribeAudio, boolean subscribeVideo) {
    return new Builder(subscribeAudio, subscribeVideo);
  }

  public static class Builder {
    private final boolean audio;
    private final boolean video;
    private AudioSubscriptionConstraints audioOption;
    private VideoSubscriptionConstraints videoOption;

    Builder(boolean audio, boolean video) {
      this.audio = audio;
      this.video = video;
    }

    public Builder setAudioOption(AudioSubscriptionConstraints option) {
      audioOption = option;
      return this;
    }

    public Builder setVideoOption(VideoSubscriptionConstraints option) {
      videoOption = option;
      return this;
    }

    public SubscribeOptions build() {
      return new SubscribeOptions(this);
    }
  }

  public static class AudioSubscriptionConstraints {
    final List<AudioCodecParameters> codecs;

    private AudioSubscriptionConstraints(List<AudioCodecParameters> codecs) {
      this.codecs = codecs;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static class Builder {
      private final List<AudioCodecParameters> codecs = new ArrayList<>();

      public Builder addCodec(AudioCodecParameters codec) {
        codecs.add(codec);
        return this;
      }

      public AudioSubscriptionConstraints build() {
        return new AudioSubscriptionConstraints(codecs);
      }
    }
  }

  public static class VideoSubscriptionConstraints {
    final int resolutionWidth;
    final int resolutionHeight;
    final List<VideoCodecParameters> codecs;

    private VideoSubscriptionConstraints(Builder builder) {
      resolutionWidth = builder.width;
      resolutionHeight = builder.height;
      codecs = builder.codecs;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static class Builder {
      private int width;
      private int height;
      private final List<VideoCodecParameters> codecs = new ArrayList<>();

      public Builder setResolution(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
      }

      public Builder addCodec(VideoCodecParameters codec) {
        codecs.add(codec);
        return this;
      }

      public VideoSubscriptionConstraints build() {
        return new VideoSubscriptionConstraints(this);
      }
    }
  }
}
