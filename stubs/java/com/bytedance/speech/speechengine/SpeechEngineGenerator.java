/*
 * Stand-in for the Volcano Engine speech SDK's SpeechEngineGenerator (a closed native library).
 * Hands out a new SpeechEngine stand-in for each caller.
 */
package com.bytedance.speech.speechengine;

public final class SpeechEngineGenerator {
    private SpeechEngineGenerator() {
    }

    public static SpeechEngine getInstance() {
        return new SpeechEngine();
    }
}
