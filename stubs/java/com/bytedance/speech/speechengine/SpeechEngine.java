/*
 * Stand-in for the Volcano Engine speech SDK's SpeechEngine (a closed native engine that records
 * the microphone and streams the audio to a cloud recognizer). It keeps the options set on each
 * engine handle, refuses to init without the required ones, follows the directives 1000 (start),
 * 1001 (cancel), 1100 (finish) and 2001 (synchronous stop), reads the microphone through
 * AudioRecord while a run goes on and reports the measured volume (1600, a little-endian float in
 * [0, 1]). Messages: 1001 started, 1002 stopped, 1003 error (JSON err_code/err_msg), 1600 volume.
 * It recognizes no speech, so it sends no result messages.
 */
package com.bytedance.speech.speechengine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Calls must go createEngine, then setContext and the four required string options, then
 * initEngine, before sendDirective accepts anything; a handle that is unknown or not yet inited
 * gives -2. Per-handle state lives in three maps guarded by the engine's monitor, while the
 * started and stopped messages are delivered after that lock is released, on the caller's thread.
 * A start on a handle that already has a run also gives -2. Stopping only clears the run's active
 * flag; its thread ends after the current read and pacing sleep, then stops and releases the
 * recorder.
 */
public class SpeechEngine {
    public interface SpeechListener {
        void onSpeechMessage(int type, byte[] data, int len);
    }

    private static final int SAMPLE_RATE = 16000;
    /** 100 ms of 16 kHz mono audio per read. */
    private static final int FRAME_SAMPLES = SAMPLE_RATE / 10;
    private static final int ERR_INVALID_PARAM = -1;
    private static final int ERR_STATE = -2;
    private static final int ERR_RECORDER = -701;
    private static final int ERR_NO_PERMISSION = -700;
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final String[] REQUIRED_OPTIONS = {"engine_name", "appid", "token", "resource_id"};

    private final Map<Long, Map<String, Object>> options = new HashMap<>();
    private final Map<Long, Run> runs = new HashMap<>();
    private final Map<Long, Boolean> inited = new HashMap<>();
    private Context context;
    private volatile SpeechListener listener;

    public synchronized long createEngine() {
        long handle = NEXT_HANDLE.getAndIncrement();
        options.put(handle, new HashMap<>());
        return handle;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    public synchronized void setOptionString(long handle, String key, String value) {
        setOption(handle, key, value);
    }

    public synchronized void setOptionInt(long handle, String key, int value) {
        setOption(handle, key, value);
    }

    public synchronized void setOptionBoolean(long handle, String key, boolean value) {
        setOption(handle, key, value);
    }

    private void setOption(long handle, String key, Object value) {
        Map<String, Object> values = options.get(handle);
        if (values != null) {
            values.put(key, value);
        }
    }

    public synchronized int initEngine(long handle) {
        Map<String, Object> values = options.get(handle);
        if (values == null || context == null) {
            return ERR_STATE;
        }
        for (String key : REQUIRED_OPTIONS) {
            Object value = values.get(key);
            if (!(value instanceof String) || ((String) value).isEmpty()) {
                return ERR_INVALID_PARAM;
            }
        }
        inited.put(handle, true);
        return 0;
    }

    public int sendDirective(long handle, int directive, String data) {
        Run started = null;
        Run stopped = null;
        synchronized (this) {
            if (!inited.containsKey(handle)) {
                return ERR_STATE;
            }
            if (directive == 1000) {
                if (runs.containsKey(handle)) {
                    return ERR_STATE;
                }
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    return ERR_NO_PERMISSION;
                }
                Run run = new Run(Boolean.TRUE.equals(options.get(handle).get("enable_get_volume")));
                if (!run.open()) {
                    return ERR_RECORDER;
                }
                runs.put(handle, run);
                started = run;
            }
            if (directive == 1001 || directive == 1100 || directive == 2001) {
                stopped = runs.remove(handle);
                if (stopped != null) {
                    stopped.active = false;
                }
            }
        }
        if (started != null) {
            // Reported on the caller's thread, before the recording thread can report volume.
            deliver(1001, new byte[0]);
            started.thread.start();
        }
        if (stopped != null) {
            deliver(1002, new byte[0]);
        }
        return 0;
    }

    public synchronized void destroyEngine(long handle) {
        Run run = runs.remove(handle);
        if (run != null) {
            run.active = false;
        }
        inited.remove(handle);
        options.remove(handle);
    }

    private void deliver(int type, byte[] data) {
        SpeechListener current = listener;
        if (current != null) {
            current.onSpeechMessage(type, data, data.length);
        }
    }

    /** One recording run: the microphone is read on its own thread until the run is stopped. */
    private final class Run {
        final boolean reportVolume;
        final Thread thread = new Thread(this::record, "SpeechEngine-recorder");
        volatile boolean active = true;
        AudioRecord recorder;

        Run(boolean reportVolume) {
            this.reportVolume = reportVolume;
        }

        boolean open() {
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            try {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minBuffer, FRAME_SAMPLES * 2));
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    recorder.release();
                    return false;
                }
                recorder.startRecording();
                return true;
            } catch (RuntimeException e) {
                if (recorder != null) {
                    recorder.release();
                }
                return false;
            }
        }

        private void record() {
            short[] frame = new short[FRAME_SAMPLES];
            long started = System.currentTimeMillis();
            long frames = 0;
            try {
                while (active) {
                    int read = recorder.read(frame, 0, frame.length);
                    if (read < 0) {
                        if (active) {
                            deliver(1003, error(read, "audio record read failed: " + read));
                        }
                        return;
                    }
                    if (reportVolume && active && read > 0) {
                        deliver(1600, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                                .putFloat(rms(frame, read)).array());
                    }
                    // A real microphone hands out a frame every 100 ms.
                    frames++;
                    long wait = started + frames * 100 - System.currentTimeMillis();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                recorder.stop();
                recorder.release();
            }
        }
    }

    /** Root mean square of the samples, as a fraction of full scale. */
    private static float rms(short[] samples, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (double) samples[i] * samples[i];
        }
        return (float) Math.min(1.0, Math.sqrt(sum / count) / 32768.0);
    }

    private static byte[] error(int code, String message) {
        try {
            return new JSONObject().put("err_code", code).put("err_msg", message).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
