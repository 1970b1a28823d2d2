/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK).
 * Keeps the application context the streams start their capturers with, and the audio device
 * module that records their audio. */
package com.calvovex.owt.base;

import android.content.Context;

import org.webrtc.EglBase;
import org.webrtc.audio.LegacyAudioDeviceModule;

public class ContextInitialization {
  private static volatile Context applicationContext;
  private static volatile LegacyAudioDeviceModule audioDeviceModule;
  private Context pendingContext;
  private LegacyAudioDeviceModule pendingModule;

  public static ContextInitialization create() {
    return new ContextInitialization();
  }

  public ContextInitialization setApplicationContext(Context context) {
    pendingContext = context.getApplicationContext();
    return this;
  }

  public ContextInitialization setVideoHardwareAccelerationOptions(EglBase.Context encoderContext, EglBase.Context decoderContext) {
    return this;
  }

  public ContextInitialization setCustomizedAudioDeviceModule(LegacyAudioDeviceModule module) {
    pendingModule = module;
    return this;
  }

  public void initialize() {
    applicationContext = pendingContext;
    audioDeviceModule = pendingModule;
  }

  public void unInitialize() {
    applicationContext = null;
    audioDeviceModule = null;
  }

  static Context applicationContext() {
    return applicationContext;
  }

  static LegacyAudioDeviceModule audioDeviceModule() {
    return audioDeviceModule;
  }
}
