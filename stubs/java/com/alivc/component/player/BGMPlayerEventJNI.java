/*
 * Stand-in for the Aliyun live pusher SDK's BGMPlayerEventJNI (the JNI bridge through which a
 * background music player hands its events to the pusher's native listener, known by a handle).
 * Keeps the handle it is given and, for each handle, the events its listener received, one line
 * each: "state N", "progress MS", "error CODE MSG STACK", "frame PTS FORMAT SAMPLES CHANNELS RATE
 * BYTES". With no handle set (0) no listener receives them.
 */
package com.alivc.component.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BGMPlayerEventJNI {
    private static long handle;
    private static final Map<Long, List<String>> RECEIVED = new HashMap<>();

    public static synchronized void setListenerHandler(long listenerHandle) {
        handle = listenerHandle;
    }

    public static void onPlayProgressEvent(long progressMs) {
        receive("progress " + progressMs);
    }

    public static void onRenderAudioFrameEvent(byte[][] data, long pts, int format, int samples,
                                               int channels, int sampleRate) {
        int bytes = 0;
        for (byte[] plane : data) {
            bytes += plane.length;
        }
        receive("frame " + pts + " " + format + " " + samples + " " + channels + " " + sampleRate + " " + bytes);
    }

    public static void onErrorEvent(int code, String message, String stack) {
        receive("error " + code + " " + message + " " + stack);
    }

    public static void onStateChangedEvent(int state) {
        receive("state " + state);
    }

    /** What the listener of this handle has received so far. */
    public static synchronized List<String> received(long listenerHandle) {
        List<String> events = RECEIVED.get(listenerHandle);
        return events == null ? new ArrayList<>() : new ArrayList<>(events);
    }

    private static synchronized void receive(String event) {
        if (handle != 0) {
            RECEIVED.computeIfAbsent(handle, key -> new ArrayList<>()).add(event);
        }
    }
}
