/*
 * Stand-in for the Aliyun player SDK's AliPlayerGlobalSettings (a closed native player): keeps the
 * process-wide options it is given.
 */
package com.aliyun.player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AliPlayerGlobalSettings {
    static final Map<Integer, Integer> OPTIONS = new ConcurrentHashMap<>();
    /** The PCM format players hand their audio frames in; none is handed out unless forced. */
    static volatile boolean audioForced;
    static volatile String audioFormat;
    static volatile int audioChannels;
    static volatile int audioSampleRate;

    public static void setOption(int key, int value) {
        OPTIONS.put(key, value);
    }

    public static void forceAudioRendingFormat(boolean force, String format, int channels, int sampleRate) {
        audioFormat = format;
        audioChannels = channels;
        audioSampleRate = sampleRate;
        audioForced = force;
    }
}
