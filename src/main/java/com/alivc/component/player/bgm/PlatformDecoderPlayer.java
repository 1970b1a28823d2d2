/*
 * Plays a background-music source with Android's MediaExtractor and MediaCodec. It decodes to PCM
 * on a dedicated thread and sends progress, PCM frames, state codes and errors to native code
 * through BGMPlayerEventJNI. start, or prepare with auto-play set, launches the play thread after
 * resetState reopens the source. runDecodeLoop feeds compressed samples to the codec and paces
 * each decoded buffer against wall-clock time. At end of stream it either finishes or, when
 * looping, reopens the decoder. pause, start and stop mostly set volatile flags and timing fields
 * that the play thread polls.
 */
package com.alivc.component.player.bgm;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.alivc.component.player.BGMPlayerEventJNI;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

class PlatformDecoderPlayer implements BgmPlayerBackend {
    private String dataSource;
    private MediaExtractor extractor = null;
    private MediaCodec codec = null;
    private ByteBuffer[] outputBuffers = null;
    private ByteBuffer[] inputBuffers = null;
    private boolean autoPlay = false;
    /**
     * These three flags are written by control calls on the caller's thread and read by the decode
     * thread, so they are volatile.
     */
    private volatile boolean looping = false;
    private volatile boolean stopRequested = false;
    private volatile boolean paused = false;
    private Thread playThread = null;
    /**
     * Set by initDecoder in milliseconds and stays 0 until a source has been opened.
     */
    private long durationMs = 0;
    /**
     * Holds the elapsedRealtime value when pause was called; start uses it to measure how long the
     * pause lasted.
     */
    private long pauseTimeMs = 0;
    /**
     * Total paused time in the current pass, subtracted from the pacing clock so playback does not
     * race ahead after a resume.
     */
    private long pausedDurationMs = 0;
    /**
     * These defaults apply until initDecoder reads the track format; they feed the frame count and
     * sample rate sent with each PCM buffer.
     */
    private int sampleRate = 44100;
    private int channelCount = 2;
    private int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;


    /**
     * No setup happens here; the extractor and codec are created lazily by initDecoder when
     * playback starts.
     */
    PlatformDecoderPlayer(Context context) {
        if (!isSupported()) {
            return;
        }
    }


    public boolean isSupported() {
        // always available
        return true;
    }

    /**
     * From API 21 the codec hands out buffers per index. Older levels use the arrays fetched in
     * initDecoder.
     */
    private ByteBuffer getInputBuffer(int inputBufferIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getInputBuffer(inputBufferIndex);
        } else {
            return inputBuffers[inputBufferIndex];
        }
    }

    private ByteBuffer getOutputBuffer(int outputBufferIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getOutputBuffer(outputBufferIndex);
        } else {
            return outputBuffers[outputBufferIndex];
        }
    }

    private void runDecodeLoop() {
        int err = 0;
        String errMsg = "";
        String errStack = "";
        // Each pass of this loop is one play-through of the track; looping starts another pass
        // with a fresh decoder.
        while (true) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Serves as the wall-clock origin for pacing, while presentation times count from the
            // start of the track.
            long startTime = android.os.SystemClock.elapsedRealtime();
            boolean inputDone = false;
            long pts = 0;
            while (!stopRequested && codec != null) {
                // While paused, the loop spins in 1 ms sleeps and leaves the codec untouched. A
                // stop request still ends it, because stop clears paused.
                if (paused) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        err = -1;
                        errMsg = "sleep failed";
                        break;
                    }
                    continue;
                }
                int sampleSize;
                // Timeout is in microseconds (10 ms). With no free input buffer in that time, this
                // step only drains pending output.
                int inputBufferIndex = inputDone ? -1 : codec.dequeueInputBuffer(10000);
                if (inputBufferIndex >= 0) {
                    ByteBuffer buffer = getInputBuffer(inputBufferIndex);
                    if (buffer == null) {
                        continue;
                    }
                    buffer.clear();
                    sampleSize = extractor.readSampleData(buffer, 0);
                    if (sampleSize > 0) {
                        pts = extractor.getSampleTime();
                        // Input is queued with presentation time 0, which is why the output
                        // timestamp falls back to pts below.
                        codec.queueInputBuffer(inputBufferIndex, 0,
                                sampleSize, 0, 0);
                        extractor.advance();
                    } else {
                        // end of stream
                        codec.queueInputBuffer(inputBufferIndex, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                }
                long sleepTime;
                boolean outputDone = false;
                int outputBufferIndex;
                // Drains every ready output buffer, waiting up to 10 ms each time. Any negative
                // index, such as a timeout or a format change, ends the drain and returns to
                // feeding input.
                while ((outputBufferIndex = codec.dequeueOutputBuffer(
                        info, 10000)) >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                    // An empty buffer is released and ends this drain. If it carried the
                    // end-of-stream flag, outputDone is already set.
                    if (info.size <= 0) {
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                        break;
                    }
                    byte[] pcmData = new byte[info.size];
                    ByteBuffer outputBuffer = getOutputBuffer(
                            outputBufferIndex);
                    if (outputBuffer == null) {
                        err = -4;
                        errMsg = "getOutputBuffer pcmData failed";
                        break;
                    }
                    outputBuffer.get(pcmData);
                    outputBuffer.clear();
                    long presentationUs = info.presentationTimeUs;
                    if (presentationUs == 0) {
                        // This uses the latest sample time read from the extractor; for example
                        // 23220 µs becomes 23 ms below.
                        presentationUs = pts;
                    }
                    long presentationMillis =
                            presentationUs / 1000;

                    long currTime = android.os.SystemClock.elapsedRealtime();
                    // Example: a buffer at 1500 ms, a pass started 1200 ms ago and 200 ms spent
                    // paused give a playingTime of 1000 ms, so the loop sleeps 500 ms.
                    long playingTime = currTime - startTime -
                            pausedDurationMs;
                    if ((sleepTime = presentationMillis -
                            playingTime) > 0) {
                        android.os.SystemClock.sleep(sleepTime);
                    }

                    BGMPlayerEventJNI.onPlayProgressEvent(presentationMillis);

                    byte[][] pcmAudios = new byte[][]{pcmData};
                    // Frame count is bytes divided by channels and by 2 bytes per 16-bit sample.
                    // For example, 4096 bytes of stereo gives 1024 frames.
                    BGMPlayerEventJNI.onRenderAudioFrameEvent(pcmAudios,
                            presentationUs, 1, info.size / channelCount / 2,
                            channelCount, sampleRate);
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                }
                if (outputDone) {
                    break;
                }
            }
            // The codec is torn down after every pass, whether the pass ended by stop, error or
            // end of stream.
            if (codec != null) {
                codec.stop();
                codec.release();
                codec = null;
            }
            // An error is reported once and ends playback even when looping is on.
            if (err != 0) {
                BGMPlayerEventJNI.onErrorEvent(err, errMsg, errStack);
                break;
            }
            // Looping reopens the extractor and decoder through resetState, which also clears
            // paused. A pending stop request stays set.
            if (!looping || stopRequested) {
                break;

            }
            // initDecoder has already reported its own error. Setting err here only stops the loop
            // and suppresses the completion event.
            if (!resetState()) {
                err = -1;
                break;
            }
        }
        // State code 6 is sent only after a natural end with no stop request and no error.
        if (!stopRequested && err == 0) {
            BGMPlayerEventJNI.onStateChangedEvent(6);
        }
    }

    /**
     * Releases any earlier extractor, opens dataSource and selects the first track whose MIME type
     * starts with "audio". On failure it reports an error event and returns false.
     */
    private boolean initDecoder() {
        String errMsg, errStack;
        try {
            if (extractor != null) {
                extractor.release();
            }
            extractor = new MediaExtractor();
            extractor.setDataSource(dataSource);
            int index;
            String mime = null;
            MediaFormat format = null;
            // format, mime and the fields below take values from each track scanned, so after the
            // break they describe the chosen audio track.
            for (index = 0; index < extractor.getTrackCount(); index++) {
                format = extractor.getTrackFormat(index);
                if (format.containsKey(MediaFormat.KEY_MIME)) {
                    mime = format.getString(MediaFormat.KEY_MIME);
                }
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    // KEY_DURATION is in microseconds; for example, 180000000 becomes 180000 ms.
                    durationMs = format.getLong(MediaFormat.KEY_DURATION) / 1000;
                }
                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
                if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                }
                if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                    pcmEncoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
                }
                if (mime.startsWith("audio")) {
                    Log.d("BGMPlayerPlatformAPI", "Found audio index " + index);
                    break;
                }
            }
            // index reaches the track count only when the loop ended without finding an audio
            // track.
            if (index >= extractor.getTrackCount()) {
                Log.e("BGMPlayerPlatformAPI", "initAudioDecoder: Not found audio track");
                String errorInfo = "No audio track found in this data " +
                        "source";
                BGMPlayerEventJNI.onErrorEvent(-1,
                        errorInfo, "");
                return false;
            }
            extractor.selectTrack(index);
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            outputBuffers = codec.getOutputBuffers();
            inputBuffers = codec.getInputBuffers();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("BGMPlayerPlatformAPI", "Exception occurred, error=" + e.toString());
            errMsg = e.getMessage();
            errStack = e.getLocalizedMessage();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BGMPlayerPlatformAPI", "Exception occurred, error=" + e.toString());
            errMsg = e.getMessage();
            errStack = e.getLocalizedMessage();
        }
        // Only the codec is released on failure; the next initDecoder call releases the extractor.
        if (codec != null) {
            codec.release();
            codec = null;
        }
        BGMPlayerEventJNI.onErrorEvent(-1,
                errMsg, errStack);
        return false;
    }

    private void startPlayThread() {
        // Already playing: there is nothing to start, and joining would wait for the track's end.
        if (playThread != null && playThread.isAlive() && !stopRequested) {
            return;
        }
        // A finished or stopping thread is joined first, so two decode loops never share the
        // codec.
        if (playThread != null) {
            try {
                playThread.join();
                playThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e("BGMPlayerPlatformAPI", "player thread joined failed");
                BGMPlayerEventJNI.onErrorEvent(-1, "Thread joined failed", "");
            }
        }
        // Cleared before the new thread starts, otherwise the new loop would exit on its first
        // check.
        stopRequested = false;
        if (!resetState()) {
            Log.e("BGMPlayerPlatformAPI", "reset player failed");
            return;
        }
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // State code 3 is sent from the play thread before decoding starts; resuming from
                // a pause sends the same code.
                BGMPlayerEventJNI.onStateChangedEvent(3);
                try {
                    runDecodeLoop();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("BGMPlayerPlatformAPI", "player thread joined failed");
                    BGMPlayerEventJNI.onErrorEvent(-1,
                            e.getMessage(), e.getLocalizedMessage());
                }
            }
        }, "BGMPlayerPlatformAPI");
        playThread.start();
    }


    /**
     * Clears pause bookkeeping and reopens the source. It runs on the caller's thread from
     * startPlayThread and on the play thread when looping.
     */
    private boolean resetState() {
        paused = false;
        pauseTimeMs = 0;
        pausedDurationMs = 0;
        return initDecoder();
    }


    @Override
    public void setListenerHandle(long handle) {
        BGMPlayerEventJNI.setListenerHandler(handle);
    }

    @Override
    public void setDataSource(String url) {
        // Only stored; it takes effect at the next initDecoder call, which happens on the next
        // start or loop.
        dataSource = url;
    }

    @Override
    public long getDuration() {
        // Returns 0 until the first start has opened the source.
        return durationMs;
    }

    @Override
    public void pause() {
        paused = true;
        pauseTimeMs = android.os.SystemClock.elapsedRealtime();
        BGMPlayerEventJNI.onStateChangedEvent(4);
    }

    @Override
    public void prepare() {
        if (autoPlay) {
            startPlayThread();
        }
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public void setLoop(boolean loop) {
        this.looping = loop;
    }

    @Override
    public void start() {
        if (paused) {
            paused = false;
            long startPausedTimeMs = android.os.SystemClock.elapsedRealtime();
            // Example: paused at 10000 ms and resumed at 10300 ms adds 300 ms, which shifts every
            // later pacing delay by 300 ms.
            pausedDurationMs += startPausedTimeMs - pauseTimeMs;
            BGMPlayerEventJNI.onStateChangedEvent(3);
        } else {
            // When not paused, this starts the thread. If playback is already running and no stop
            // is pending, startPlayThread returns at once.
            startPlayThread();
        }
    }

    @Override
    public void stop() {
        paused = false;
        pauseTimeMs = 0;
        pausedDurationMs = 0;
        // Only sets the flag; the decode thread sees it on its next check, then stops and releases
        // the codec.
        stopRequested = true;
        BGMPlayerEventJNI.onStateChangedEvent(5);
    }
}
