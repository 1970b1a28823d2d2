/*
 * Stand-in for the Aliyun player SDK's AliPlayer (a closed native player). It opens the given
 * source (a file, or HTTP on this machine: see MediaSource) on a loader thread, reads its segments
 * ahead of the play position, and plays them on a clock of the main looper: it reports prepared,
 * state changes, first frame, position and buffered position, loading, completion and errors, all
 * computed from what it read, to the listeners the code registered, on the main thread. It draws
 * nothing and decodes nothing: with a forced audio rendering format (AliPlayerGlobalSettings) it
 * hands each stretch played to the render frame callback as silent PCM of that length.
 */
package com.aliyun.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.FrameInfo;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.videoview.AliDisplayView;

import java.util.Arrays;
import java.util.List;

public class AliPlayer implements IPlayer {
    private static final long TICK_MS = 50;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private PlayerConfig config = new PlayerConfig();
    private UrlSource source;
    private UrlSource downgradeSource;
    private String traceId;
    private boolean mute;
    private float speed = 1f;
    private int maxAccurateSeekDelta;
    private ScaleMode scaleMode;
    private AliDisplayView displayView;
    private Surface surface;

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnStateChangedListener stateChangedListener;
    private OnRenderingStartListener renderingStartListener;
    private OnVideoRenderedListener videoRenderedListener;
    private OnLoadingStatusListener loadingStatusListener;
    private OnRenderFrameCallback renderFrameCallback;
    private boolean autoPlay;
    private boolean loop;
    /** The position up to which audio frames went to the render frame callback. */
    private long renderedMs;

    private int state;
    /** Bumped by stop, release and each prepare: a loader of an older run stops. */
    private volatile int run;
    private volatile MediaSource media;
    private volatile List<TrackInfo> tracks;
    /** The segment the loader reads next, and the end of the media read from the play position on. */
    private volatile int loadIndex;
    private volatile long bufferedMs;
    private volatile long positionMs;
    private boolean startRequested;
    private boolean rendered;
    private boolean loading;
    private boolean seekReportPending;
    private long clockMs;
    private long lastReportMs;

    AliPlayer(Context context) {
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public PlayerConfig getConfig() {
        return config;
    }

    public void setConfig(PlayerConfig config) {
        this.config = config;
    }

    public void setDataSource(UrlSource source) {
        this.source = source;
        changeState(1);
    }

    /** Kept only: on a failure the player reports the error and the caller decides to switch. */
    public void enableDowngrade(UrlSource source, PlayerConfig config) {
        this.downgradeSource = source;
    }

    /**
     * The display view and surface are only stored and never drawn to, unlike the SDK, which
     * renders decoded video into them.
     */
    public void setDisplayView(AliDisplayView view) {
        this.displayView = view;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * The body is empty in this stub, unlike the SDK, where this call makes the player refresh its
     * rendering for the changed surface.
     */
    public void surfaceChanged() {
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setMute(boolean mute) {
        // Mute is only stored and returned by isMute and has no effect here, because no audio is
        // ever output; in the SDK it silences playback.
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }

    public void setScaleMode(ScaleMode mode) {
        // The scale mode is stored but never applied, whereas in the SDK it sets how the video is
        // fitted into the view.
        this.scaleMode = mode;
    }

    public void setSpeed(float speed) {
        advanceClock();
        this.speed = speed;
    }

    public void setMaxAccurateSeekDelta(int deltaMs) {
        // The delta is stored but never read.
        this.maxAccurateSeekDelta = deltaMs;
    }

    public long getDuration() {
        MediaSource current = media;
        return current == null ? 0 : current.durationMs;
    }

    public long getCurrentPosition() {
        return positionMs;
    }

    public MediaInfo getMediaInfo() {
        List<TrackInfo> current = tracks;
        return current == null ? null : new MediaInfo(current);
    }

    public String getPropertyString(PropertyKey key) {
        MediaSource current = media;
        if (current == null) {
            return "";
        }
        return key == PropertyKey.CONNECT_INFO ? current.connectInfo : current.responseInfo;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        stateChangedListener = listener;
    }

    public void setOnRenderingStartListener(OnRenderingStartListener listener) {
        renderingStartListener = listener;
    }

    public void setOnVideoRenderedListener(OnVideoRenderedListener listener) {
        videoRenderedListener = listener;
    }

    public void setOnLoadingStatusListener(OnLoadingStatusListener listener) {
        loadingStatusListener = listener;
    }

    public void setOnRenderFrameCallback(OnRenderFrameCallback callback) {
        renderFrameCallback = callback;
    }

    /** Opens the source on a loader thread; prepared (or an error) is reported on the main thread. */
    public void prepare() {
        int myRun = ++run;
        String uri = source == null ? null : source.getUri();
        PlayerConfig settings = config;
        media = null;
        tracks = null;
        positionMs = 0;
        renderedMs = 0;
        bufferedMs = 0;
        loadIndex = 0;
        rendered = false;
        changeState(1);
        Thread loader = new Thread(() -> load(myRun, uri, settings), "AliPlayer-loader");
        loader.setDaemon(true);
        loader.start();
    }

    public void start() {
        if (state != 2 && state != 3 && state != 4 && state != 6) {
            startRequested = true;
            return;
        }
        if (state == 6) {
            seekTo(0, SeekMode.Accurate);
        }
        clockMs = SystemClock.uptimeMillis();
        lastReportMs = clockMs;
        changeState(3);
        main.removeCallbacks(tick);
        main.post(tick);
    }

    public void pause() {
        startRequested = false;
        if (state == 3) {
            advanceClock();
            changeState(4);
        }
    }

    /**
     * The seek mode is ignored, so every seek lands exactly on the clamped target; in the SDK, an
     * Inaccurate seek goes to a nearby key frame instead.
     */
    public void seekTo(long targetMs, SeekMode mode) {
        MediaSource current = media;
        if (current == null) {
            return;
        }
        advanceClock();
        long target = Math.max(0, Math.min(targetMs, current.durationMs));
        synchronized (this) {
            boolean buffered = target >= positionMs && target <= bufferedMs;
            positionMs = target;
            renderedMs = target;
            if (!buffered) {
                int index = segmentAt(current, target);
                loadIndex = index;
                bufferedMs = current.segments.get(index).startMs;
                notifyAll();
            }
        }
        seekReportPending = true;
        if (state == 6) {
            changeState(4);
        }
        main.removeCallbacks(tick);
        main.post(tick);
    }

    public void stop() {
        run++;
        startRequested = false;
        main.removeCallbacks(tick);
        if (state != 0) {
            changeState(5);
        }
        synchronized (this) {
            notifyAll();
        }
    }

    public void release() {
        stop();
        preparedListener = null;
        completionListener = null;
        errorListener = null;
        infoListener = null;
        stateChangedListener = null;
        renderingStartListener = null;
        videoRenderedListener = null;
        loadingStatusListener = null;
    }

    private void load(int myRun, String uri, PlayerConfig settings) {
        try {
            MediaSource opened = MediaSource.open(uri, settings, code -> post(myRun, () -> info(code, 0, null)));
            boolean preparedPosted = false;
            while (run == myRun) {
                int index;
                synchronized (this) {
                    index = loadIndex;
                    long ahead = Math.max(settings.mHighBufferDuration, settings.mStartBufferDuration);
                    if (index >= opened.segments.size() || opened.segments.get(index).startMs > positionMs + ahead) {
                        wait(TICK_MS);
                        continue;
                    }
                }
                MediaSource.Segment segment = opened.segments.get(index);
                byte[] data = opened.load(segment);
                if (tracks == null) {
                    List<TrackInfo> found = MediaSource.tracks(data);
                    if (found.isEmpty()) {
                        throw new MediaSource.Failure(ErrorCode.ERROR_DEMUXER_NO_VALID_STREAM,
                            "No audio or video stream in the source.");
                    }
                    tracks = found;
                }
                synchronized (this) {
                    if (loadIndex != index) {
                        continue;
                    }
                    loadIndex = index + 1;
                    bufferedMs = segment.endMs();
                }
                if (!preparedPosted && (segment.endMs() >= Math.min(settings.mStartBufferDuration, opened.durationMs))) {
                    preparedPosted = true;
                    post(myRun, () -> {
                        media = opened;
                        if (traceId != null && !traceId.isEmpty()) {
                            info(InfoCode.DemuxerTraceID, 0, traceId);
                        }
                        onLoaded();
                    });
                }
            }
        } catch (MediaSource.Failure failure) {
            post(myRun, () -> {
                main.removeCallbacks(tick);
                changeState(7);
                if (errorListener != null) {
                    errorListener.onError(new ErrorInfo(failure.code, failure.getMessage()));
                }
            });
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private void onLoaded() {
        if (state != 1) {
            return;
        }
        changeState(2);
        if (preparedListener != null) {
            preparedListener.onPrepared();
        }
        if ((startRequested || autoPlay) && state == 2) {
            startRequested = false;
            start();
        }
    }

    private void post(int myRun, Runnable action) {
        main.post(() -> {
            if (run == myRun) {
                action.run();
            }
        });
    }

    /** Moves the position on by the time passed at the current speed, as far as media is read. */
    private void advanceClock() {
        long now = SystemClock.uptimeMillis();
        if (state == 3 && media != null) {
            long next = positionMs + (long) ((now - clockMs) * speed);
            // Playback waits at the end of what is read; it never moves back.
            positionMs = Math.max(positionMs, Math.min(next, Math.min(bufferedMs, media.durationMs)));
        }
        clockMs = now;
    }

    private void tick() {
        MediaSource current = media;
        if (current == null || (state != 3 && !seekReportPending)) {
            return;
        }
        advanceClock();
        if (state == 3) {
            renderAudio();
        }
        long now = SystemClock.uptimeMillis();
        if (state == 3 && !rendered && bufferedMs > positionMs) {
            rendered = true;
            if (renderingStartListener != null) {
                renderingStartListener.onRenderingStart();
            }
            if (videoRenderedListener != null && hasVideo()) {
                videoRenderedListener.onVideoRendered(now, positionMs);
            }
        }
        boolean starved = state == 3 && positionMs >= bufferedMs && bufferedMs < current.durationMs;
        if (starved != loading && loadingStatusListener != null) {
            if (starved) {
                loadingStatusListener.onLoadingBegin();
            } else {
                loadingStatusListener.onLoadingProgress(100, 0f);
                loadingStatusListener.onLoadingEnd();
            }
        }
        loading = starved;
        if (seekReportPending && positionMs < bufferedMs) {
            seekReportPending = false;
            report(now);
        } else if (state == 3 && now - lastReportMs >= config.mPositionTimerIntervalMs) {
            report(now);
        }
        if (state == 3 && positionMs >= current.durationMs) {
            report(now);
            if (loop) {
                seekTo(0, SeekMode.Accurate);
                return;
            }
            changeState(6);
            if (completionListener != null) {
                completionListener.onCompletion();
            }
            return;
        }
        main.removeCallbacks(tick);
        main.postDelayed(tick, TICK_MS);
    }

    /** The stretch played since the last frame, as silent PCM in the forced rendering format. */
    private void renderAudio() {
        int format = Arrays.asList("u8", "s16", "s32", "flt", "dbl").indexOf(AliPlayerGlobalSettings.audioFormat);
        if (renderFrameCallback == null || !AliPlayerGlobalSettings.audioForced || format < 0 || positionMs <= renderedMs) {
            return;
        }
        FrameInfo frame = new FrameInfo();
        frame.pts = renderedMs * 1000;
        frame.audioFormat = format;
        frame.channels = AliPlayerGlobalSettings.audioChannels;
        frame.sampleRate = AliPlayerGlobalSettings.audioSampleRate;
        frame.samples = (int) (positionMs * frame.sampleRate / 1000 - renderedMs * frame.sampleRate / 1000);
        frame.audioData = new byte[][]{new byte[frame.samples * frame.channels * new int[]{1, 2, 4, 4, 8}[format]]};
        renderedMs = positionMs;
        renderFrameCallback.onRenderFrame(frame);
    }

    private void report(long now) {
        lastReportMs = now;
        info(InfoCode.CurrentPosition, positionMs, null);
        info(InfoCode.BufferedPosition, bufferedMs, null);
    }

    private boolean hasVideo() {
        for (TrackInfo track : tracks) {
            if (track.getType() == TrackInfo.Type.TYPE_VIDEO) {
                return true;
            }
        }
        return false;
    }

    private static int segmentAt(MediaSource current, long positionMs) {
        for (int i = 0; i < current.segments.size(); i++) {
            if (positionMs < current.segments.get(i).endMs()) {
                return i;
            }
        }
        return current.segments.size() - 1;
    }

    private void info(InfoCode code, long value, String message) {
        if (infoListener != null) {
            infoListener.onInfo(new InfoBean(code, value, message));
        }
    }

    private void changeState(int next) {
        if (state == next) {
            return;
        }
        state = next;
        if (stateChangedListener != null) {
            stateChangedListener.onStateChanged(next);
        }
    }
}
