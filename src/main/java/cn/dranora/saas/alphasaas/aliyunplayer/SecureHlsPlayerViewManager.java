/*
 * Hosts an Aliyun AliPlayer inside a React Native view. It turns string props into playback and
 * sends progress and failures back to JavaScript as onStatus and onError events. A source is
 * routed one of three ways: a local directory ending in .ehls is prepared on a background pool
 * through EhlsManager, any other local file plays directly, and a remote URL goes through
 * SecureHlsResolver, whose callbacks are posted back to the main thread. Every piece of per-view
 * state lives in the container. A request version counter plus the current URL let late callbacks
 * from a replaced source be dropped. Once the player is prepared, a muted start-then-pause primes
 * the first video frame, and seek commands carry generation-guarded timing diagnostics that are
 * written to the log only for events named "seek.*".
 */
package cn.dranora.saas.alphasaas.aliyunplayer;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.alphapaiapp.ffplayerService.EhlsManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The manager's own fields are statics shared by every view; each mounted view gets its own
 * SecureHlsPlayerContainer, and every helper takes that container as holder and changes it
 * directly.
 */
public class SecureHlsPlayerViewManager extends SimpleViewManager<FrameLayout> {
    static final String REACT_CLASS = "SecureHlsPlayerView";
    private static final String DIAGNOSTIC_TAG = "SummaryReplayProbe";
    /**
     * One cached pool shared by all view instances; it runs EHLS startup preparation and the later
     * background decryption so neither runs on the main thread.
     */
    private static final ExecutorService EHLS_EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Gives each container its diagnosticId; because incrementAndGet is used, the first instance
     * gets 1.
     */
    private static final AtomicInteger NEXT_DIAGNOSTIC_ID = new AtomicInteger();
    /**
     * Distance between seek origin and target, in ms, at or above which seekSnapshot, seekSuspects
     * and finishSeek treat a seek as far.
     */
    private static final long FAR_SEEK_MS = 30000;
    private static final String MEDIA_TYPE_VIDEO = "video";
    private static final String MEDIA_TYPE_AUDIO = "audio";

    static {
        // Runs once when the class is loaded, before any view instance can be created.
        SecureHlsResolver.installHlsKeyGenerator();
    }

    /**
     * Holds one view's texture, resolver, EHLS manager, current player and all playback, seek and
     * first-frame state that the manager reads and writes.
     */
    private static final class SecureHlsPlayerContainer extends FrameLayout {
        final TextureView textureView;
        final SecureHlsResolver resolver;
        final EhlsManager ehlsManager;
        /**
         * Bumped for every new source and on release; async work captures the value when it starts
         * and checks it with isCurrentRequest, so results that arrive for an older source are
         * thrown away.
         */
        final AtomicInteger requestVersion = new AtomicInteger();
        AliPlayer player;
        Surface renderSurface;
        String currentSourceUrl;
        /**
         * After normalizeMediaType this is only "video" or "audio"; "audio" hides the texture view
         * and stops first-frame priming.
         */
        String currentMediaType = MEDIA_TYPE_VIDEO;
        long currentPositionMs;
        long bufferedPositionMs;
        long durationMs;
        boolean isPlaying;
        float playbackRate = 1f;
        /**
         * Nonce of the last accepted control command; a missing nonce is stored as 0, and 0 never
         * causes a command to be skipped.
         */
        int lastControlCommandNonce;
        boolean isSeeking;
        long seekTargetMs;
        long seekFromMs;
        /**
         * Incremented by every seek and by every player release; a seek's 8-second watchdog acts
         * only if the generation still equals the one it captured.
         */
        int seekGeneration;
        /**
         * True from the muted start in primeFirstFrameIfNeeded until a non-playing state arrives
         * after the pause was requested; while true, progress is reported to JS as 0.
         */
        boolean primingFirstFrame;
        /**
         * Set once finishPrimeFirstFrame has issued the pause; completePrimeIfPaused waits for it
         * before ending priming.
         */
        boolean primePauseRequested;
        /**
         * Raw known_has_video prop. Null means JS gave no answer, so video presence must come from
         * probing, track info or the fallback.
         */
        Boolean knownHasVideo;
        boolean hasVideo = true;
        /**
         * hasVideo is sent in status events only while this is true.
         */
        boolean hasVideoResolved = false;
        boolean playerPrepared;
        /**
         * Set when the resolver's probe returned null. If the player is already prepared, or
         * becomes prepared later, the source is then treated as video.
         */
        boolean probeFailedUnresolved;
        File ehlsSessionRoot;
        EhlsManager.StartupSession ehlsPlaybackSession;
        long seekStartedAtMs;
        boolean seekSawLoading;
        boolean seekSawNetworkRetry;
        int seekStaleProgressCount;
        int seekWalkCount;
        int lastSeekLoadingPercent = -1;
        long typicalSegmentDurationMs;
        /**
         * Default accurate-seek window in ms; releaseAliPlayer restores this value and
         * applyAccurateSeekWindow replaces it for each new player.
         */
        long maxAccurateSeekDeltaMs = 70000L;
        /**
         * Unique per instance and only written into log lines, so logs from several views can be
         * told apart.
         */
        final int diagnosticId = NEXT_DIAGNOSTIC_ID.incrementAndGet();

        SecureHlsPlayerContainer(ThemedReactContext context) {
            super(context);
            textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // If a player already exists it is given the new surface at once; otherwise
                    // startPlayback attaches renderSurface when it creates the player.
                    renderSurface = new Surface(surface);
                    if (player != null) {
                        player.setSurface(renderSurface);
                        player.surfaceChanged();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    if (player != null) {
                        player.surfaceChanged();
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // The player is detached before the Surface is released. Returning true lets
                    // TextureView release the SurfaceTexture itself.
                    if (player != null) {
                        player.setSurface(null);
                    }
                    if (renderSurface != null) {
                        renderSurface.release();
                        renderSurface = null;
                    }
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
            addView(
                textureView,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            );
            // Resolver errors go through post, so emitError runs on this view's main-thread queue
            // whatever thread the resolver reports from.
            this.resolver = new SecureHlsResolver(
                context.getCacheDir(),
                exception -> post(() -> emitError(this, exception.stage, exception.code, exception.getMessage()))
            );
            this.ehlsManager = new EhlsManager(context.getCacheDir());
            // probe logs only "seek.*" events, so this mount event produces no log line.
            probe(this, "mount", "");
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
        return new SecureHlsPlayerContainer(reactContext);
    }

    /**
     * Maps the native event names used by SecureHlsPlayerEvent to JS props: topError to onError
     * and topStatus to onStatus.
     */
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.<String, Object>of(
            "topError",
            MapBuilder.of("registrationName", "onError"),
            "topStatus",
            MapBuilder.of("registrationName", "onStatus")
        );
    }

    @ReactProp(name = "source_url")
    public void setSourceUrl(FrameLayout view, String sourceUrl) {
        SecureHlsPlayerContainer holder = (SecureHlsPlayerContainer) view;
        // Null and whitespace-only URLs both become "", and "" releases the player instead of
        // starting playback.
        String normalizedUrl = sourceUrl == null ? "" : sourceUrl.trim();
        // A URL counts as unchanged only while a player exists, so setting the same URL again
        // after a failed start (player null) tries again.
        boolean unchanged = normalizedUrl.equals(holder.currentSourceUrl) && holder.player != null;
        if (normalizedUrl.isEmpty()) {
            probe(holder, "source.clear", "");
            releasePlayer(holder);
            return;
        }
        // Only a hex hash of the URL goes into the detail string, never the URL itself.
        probe(holder, "source.set", "sourceHash=" + Integer.toHexString(normalizedUrl.hashCode()) + " unchanged=" + unchanged);
        if (unchanged) {
            return;
        }
        holder.currentSourceUrl = normalizedUrl;
        // 文件级探测是权威结果：仅当 JS 显式给出 known_has_video 才信，未给出（null）时
        // 不把 false 前移成默认值——那等于 JS 已经下了结论，会禁用 SDK 探测与末尾兜底。
        holder.hasVideo = holder.knownHasVideo != null ? holder.knownHasVideo : true;
        holder.hasVideoResolved = holder.knownHasVideo != null;
        holder.playerPrepared = false;
        holder.probeFailedUnresolved = false;
        // Incremented before the old state is released, so any callback still in flight for the
        // previous source fails isCurrentRequest.
        int requestVersion = holder.requestVersion.incrementAndGet();
        // Tears down the previous player, resolver session and EHLS session before the new source
        // is routed; hasVideo keeps the value just set.
        releasePlayerState(holder);
        prepareAndPlay(holder, normalizedUrl, requestVersion);
    }

    @ReactProp(name = "known_has_video")
    public void setKnownHasVideo(FrameLayout view, Boolean knownHasVideo) {
        SecureHlsPlayerContainer holder = (SecureHlsPlayerContainer) view;
        holder.knownHasVideo = knownHasVideo;
        holder.resolver.setForcedHasVideo(knownHasVideo);
    }

    @ReactProp(name = "media_type")
    public void setMediaType(FrameLayout view, String mediaType) {
        SecureHlsPlayerContainer holder = (SecureHlsPlayerContainer) view;
        holder.currentMediaType = normalizeMediaType(holder, mediaType);
        applyMediaType(holder);
    }

    @ReactProp(name = "key_base_url")
    public void setKeyBaseUrl(FrameLayout view, String keyBaseUrl) {
        SecureHlsPlayerContainer holder = (SecureHlsPlayerContainer) view;
        holder.resolver.setKeyBaseUrl(keyBaseUrl);
    }

    @ReactProp(name = "control_command")
    public void setControlCommand(FrameLayout view, ReadableMap command) {
        applyControlCommand((SecureHlsPlayerContainer) view, command);
    }

    @Override
    public void onDropViewInstance(FrameLayout view) {
        SecureHlsPlayerContainer holder = (SecureHlsPlayerContainer) view;
        probe(holder, "drop", "");
        releasePlayer(holder);
        super.onDropViewInstance(view);
    }

    /**
     * Routes the source on the main thread. Local paths play directly or go through EHLS; any URL
     * with another scheme goes through the resolver.
     */
    private void prepareAndPlay(
        SecureHlsPlayerContainer holder,
        String sourceUrl,
        int requestVersion
    ) {
        Uri source = Uri.parse(sourceUrl);
        // No scheme means a bare path such as "/data/x/a.m3u8"; a "file" URI uses its path part.
        // Anything else, "content" included, falls through to the URL branch.
        if (source.getScheme() == null || "file".equalsIgnoreCase(source.getScheme())) {
            File file = new File(source.getScheme() == null ? sourceUrl : source.getPath());
            // The match ignores case, so ".../lesson.EHLS" is handled as an EHLS package, which
            // must be a directory.
            if (file.getName().toLowerCase().endsWith(".ehls")) {
                // This check runs synchronously on the main thread, so a missing package is
                // reported before any background work starts.
                if (!file.isDirectory()) {
                    emitError(
                        holder,
                        "decrypt",
                        "PACKAGE_CORRUPTED",
                        "EHLS cache directory is missing."
                    );
                    return;
                }
                EHLS_EXECUTOR.execute(() -> {
                    try {
                        // Startup preparation can block, which is why it runs on EHLS_EXECUTOR and
                        // never on the main thread.
                        EhlsManager.StartupSession session =
                            holder.ehlsManager.prepareStartupPlayback(file);
                        // Playback must start on the main thread, so the result is posted to the
                        // main looper before the holder is touched.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (!isCurrentRequest(holder, sourceUrl, requestVersion)) {
                                // The source changed meanwhile, so no one else will own this
                                // session directory; it is deleted here.
                                cleanupEhlsSession(holder.ehlsManager, session.sessionRoot);
                                return;
                            }
                            // From here the holder owns the session, and releasePlayerState
                            // deletes its directory on the next source change or on release.
                            holder.ehlsSessionRoot = session.sessionRoot;
                            holder.ehlsPlaybackSession = session;
                            // Null probedHasVideo plus a true media-info fallback lets track info,
                            // the first rendered frame or the non-audio fallback decide whether
                            // there is video.
                            startPlayback(
                                holder,
                                android.net.Uri.fromFile(session.manifestPath).toString(),
                                null,
                                true
                            );
                            // Remaining decryption is started only after playback has begun, on a
                            // second pool task after a 50 ms sleep. A failure is only logged, and
                            // playback is not stopped.
                            EHLS_EXECUTOR.execute(() -> {
                                try {
                                    Thread.sleep(50L);
                                    holder.ehlsManager.decryptRemaining(session);
                                } catch (Exception error) {
                                    android.util.Log.e("[EHLS]", "background.decrypt.failed", error);
                                }
                            });
                        });
                    } catch (Exception error) {
                        // Any failure that is not an EhlsException is reported with the code
                        // PACKAGE_CORRUPTED.
                        String code = error instanceof EhlsManager.EhlsException
                            ? ((EhlsManager.EhlsException) error).code
                            : "PACKAGE_CORRUPTED";
                        // The error is emitted only if this is still the current request, so a
                        // stale failure never reaches JS.
                        holder.post(() -> {
                            if (isCurrentRequest(holder, sourceUrl, requestVersion)) {
                                emitError(holder, "decrypt", code, error.getMessage());
                            }
                        });
                    }
                });
                return;
            }
            // Plain local files skip the resolver and allow the media-info fallback, because there
            // is no transport probe for them.
            startPlayback(holder, Uri.fromFile(file).toString(), null, true);
            return;
        }
        URL baseUrl;
        try {
            baseUrl = new URL(sourceUrl);
        } catch (MalformedURLException ignored) {
            emitError(
                holder,
                "manifest",
                "INVALID_SOURCE_URL",
                "Secure HLS source URL is invalid"
            );
            return;
        }
        // The latest known_has_video value is passed to the resolver again right before
        // preparation, in case the prop changed after the last push.
        holder.resolver.setForcedHasVideo(holder.knownHasVideo);

        holder.resolver.preparePlayback(baseUrl, new SecureHlsResolver.PlaybackCallback() {
            @Override
            public void onPrepared(
                String playbackUrl,
                Boolean transportHasVideo,
                SecureHlsResolver.ResolverException error
            ) {
                // Both resolver callbacks hop to the main thread and drop results for a request
                // that is no longer current.
                holder.post(() -> {
                    if (!isCurrentRequest(holder, sourceUrl, requestVersion)) {
                        return;
                    }
                    if (error != null) {
                        emitError(holder, error.stage, error.code, error.getMessage());
                        return;
                    }
                    // Remote playback passes knownHasVideo and not transportHasVideo, and disables
                    // the media-info fallback, so without a JS value only onProbeResult can settle
                    // video presence.
                    startPlayback(holder, playbackUrl, holder.knownHasVideo, false);
                });
            }

            @Override
            public void onProbeResult(Boolean transportHasVideo) {
                holder.post(() -> {
                    if (!isCurrentRequest(holder, sourceUrl, requestVersion)) {
                        return;
                    }
                    applyProbeHasVideo(holder, transportHasVideo);
                });
            }
        });
    }

    /**
     * Builds a fresh AliPlayer for playbackUrl, wires every listener to holder, and calls prepare.
     * probedHasVideo, when not null, fixes video presence before the player exists.
     */
    private void startPlayback(
        SecureHlsPlayerContainer holder,
        String playbackUrl,
        Boolean probedHasVideo,
        boolean allowMediaInfoFallback
    ) {
        // Releases any previous player and resets position, seek state, priming state and
        // hasVideoResolved; seekGeneration is bumped so an old watchdog cannot fire.
        releaseAliPlayer(holder);
        // 已知的有无视频结论在创建播放器之前先下发。
        if (probedHasVideo != null) {
            holder.hasVideo = probedHasVideo;
            holder.hasVideoResolved = true;
        } else {
            holder.hasVideoResolved = false;
        }
        // The first status goes out before the player is created, so JS sees the reset values and,
        // if it is known, hasVideo.
        emitStatus(holder);
        AliPlayer player = AliPlayerFactory.createAliPlayer(holder.getContext());
        // The accurate-seek window is computed from segment length before the source is set, and
        // is also stored on holder for status reporting.
        long accurateMaxDeltaMs = applyAccurateSeekWindow(holder, playbackUrl);
        player.setMaxAccurateSeekDelta((int) accurateMaxDeltaMs);
        UrlSource source = new UrlSource();
        source.setUri(playbackUrl);
        // holder.player is set before the listeners are attached, so their holder.player != player
        // checks accept this instance and reject older ones.
        holder.player = player;
        // If the texture is already available the surface is attached now; otherwise
        // onSurfaceTextureAvailable attaches it later.
        if (holder.renderSurface != null) {
            player.setSurface(holder.renderSurface);
            player.surfaceChanged();
        }
        player.setDataSource(source);
        PlayerConfig config = player.getConfig();
        // Position info arrives every 500 ms; the start and high buffer durations are 3000 and
        // 5000 ms.
        config.mPositionTimerIntervalMs = 500;
        config.mStartBufferDuration = 3000;
        config.mHighBufferDuration = 5000;
        player.setConfig(config);
        // SDK errors are reported with the stage "player" and the error enum name as the code.
        player.setOnErrorListener(error -> emitError(
            holder,
            "player",
            error.getCode().name(),
            error.getMsg()
        ));
        player.setOnPreparedListener(() -> {
            // A negative duration from the SDK is clamped to 0 before it is reported.
            holder.durationMs = Math.max(0L, player.getDuration());
            holder.playerPrepared = true;
            // 本地源：先用 SDK 元信息判定；仍未判定且非音频时按视频兜底。
            if (allowMediaInfoFallback) {
                updateHasVideoFromMediaInfo(holder, player);
                if (!holder.hasVideoResolved && !MEDIA_TYPE_AUDIO.equals(holder.currentMediaType)) {
                    resolveHasVideoAsVideoFallback(holder);
                }
            }
            probe(holder, "prepare.done", "durationMs=" + holder.durationMs);
            emitStatus(holder);
            // If an earlier probe came back null, the fallback now marks the source as video, and
            // the fallback primes itself; otherwise priming runs only if video is already resolved
            // as present.
            if (holder.probeFailedUnresolved) {
                resolveHasVideoAsVideoFallback(holder);
            } else {
                primeFirstFrameIfNeeded(holder);
            }
        });
        // The first render ends priming. finishPrimeFirstFrame does nothing when no priming is
        // running.
        player.setOnRenderingStartListener(() -> finishPrimeFirstFrame(holder));
        player.setOnVideoRenderedListener((width, height) -> {
            // Ignores frames from a player that has since been replaced or released.
            if (holder.player != player) {
                return;
            }
            // 本地源：首帧渲染即证明有视频。
            if (allowMediaInfoFallback && (!holder.hasVideoResolved || !holder.hasVideo)) {
                holder.hasVideoResolved = false;
                applyProbeHasVideo(holder, true);
            }
            finishPrimeFirstFrame(holder);
        });
        player.setOnInfoListener(infoBean -> {
            if (infoBean.getCode() == InfoCode.CurrentPosition) {
                // Raw SDK position in ms; negative values are clamped to 0.
                long rawPositionMs = Math.max(0, infoBean.getExtraValue());
                holder.durationMs = Math.max(0, player.getDuration());
                if (allowMediaInfoFallback && !holder.hasVideoResolved) {
                    updateHasVideoFromMediaInfo(holder, player);
                }
                // While priming, JS is sent currentTime 0, but the real position is kept. For
                // example, a raw value of 480 pauses the prime, emits 0, and keeps 480 so
                // completePrimeIfPaused will seek back to 0.
                if (holder.primingFirstFrame) {
                    holder.currentPositionMs = rawPositionMs;
                    holder.isPlaying = false;
                    if (rawPositionMs > 0) {
                        finishPrimeFirstFrame(holder);
                    }
                    long primedPositionMs = holder.currentPositionMs;
                    holder.currentPositionMs = 0;
                    emitStatus(holder);
                    holder.currentPositionMs = primedPositionMs;
                    return;
                }
                boolean suppressHostUpdate = false;
                // During a seek, each progress tick is classified. Example: seek from 10000 to
                // 60000; raw 11000 is 49000 from the target and 1000 from the origin, so it is
                // stale and suppressed. Raw 40000 is 20000 from the target and 30000 from the
                // origin, so it counts as a walk and ends the seek.
                if (holder.isSeeking) {
                    long distanceToTargetMs = Math.abs(rawPositionMs - holder.seekTargetMs);
                    // 精确 seek：SDK 会从最近 keyframe 开始解码，中间帧 progress 会缓慢逼近目标。
                    // 只要仍未进入目标 ±2s，且比起点更靠近目标，就视为正常前进帧，不误判成 snap-back。
                    if (distanceToTargetMs > 2_000) {
                        long distanceToFromMs = Math.abs(rawPositionMs - holder.seekFromMs);
                        boolean stillNearOldPosition =
                            distanceToFromMs <= distanceToTargetMs;
                        if (stillNearOldPosition) {
                            holder.seekStaleProgressCount++;
                            // Stale progress is logged on its 1st occurrence and then every 4th,
                            // to limit log volume.
                            if (holder.seekStaleProgressCount == 1
                                || holder.seekStaleProgressCount % 4 == 0) {
                                probe(
                                    holder,
                                    "seek.stale-progress",
                                    "rawMs=" + rawPositionMs
                                        + " distFrom=" + distanceToFromMs
                                        + " distTarget=" + distanceToTargetMs
                                        + " count=" + holder.seekStaleProgressCount
                                );
                            }
                            suppressHostUpdate = true;
                        } else {
                            holder.seekWalkCount++;
                            if (holder.seekWalkCount == 1) {
                                probe(
                                    holder,
                                    "seek.accurate-walk",
                                    "rawMs=" + rawPositionMs
                                        + " hint=decoding_from_last_keyframe_toward_target"
                                );
                            }
                        }
                    }
                    // Progress within 2 s of the target, or a walk toward it, ends the seek with
                    // that position.
                    if (!suppressHostUpdate) {
                        finishSeek(holder, rawPositionMs, "progress");
                    }
                }
                // Suppressed ticks leave currentPositionMs at the target set by the seek command,
                // so JS never sees a jump back.
                if (suppressHostUpdate) {
                    return;
                }
                holder.currentPositionMs = rawPositionMs;
                probe(
                    holder,
                    "progress",
                    "currentMs=" + holder.currentPositionMs
                        + " durationMs=" + holder.durationMs
                        + " bufferedMs=" + holder.bufferedPositionMs
                );
                emitStatus(holder);
            } else if (infoBean.getCode() == InfoCode.BufferedPosition) {
                long nextBufferedMs = Math.max(0, infoBean.getExtraValue());
                // Only used for logging: true during a seek when the buffered position moved by at
                // least 1000 ms.
                boolean bufferedAdvanced = holder.isSeeking
                    && Math.abs(nextBufferedMs - holder.bufferedPositionMs) >= 1_000;
                holder.bufferedPositionMs = nextBufferedMs;
                if (bufferedAdvanced) {
                    probe(
                        holder,
                        "seek.buffered",
                        "bufferedMs=" + nextBufferedMs
                            + " targetMs=" + holder.seekTargetMs
                            + " inBuffer="
                            + (holder.seekTargetMs <= nextBufferedMs + 1_500)
                    );
                }
                emitStatus(holder);
            } else if (infoBean.getCode() == InfoCode.NetworkRetry
                || infoBean.getCode() == InfoCode.NetworkRetrySuccess) {
                // Network retries are recorded only during a seek; finishSeek then reports
                // network_retry as the reason.
                if (holder.isSeeking) {
                    holder.seekSawNetworkRetry = true;
                    probe(
                        holder,
                        "seek.network",
                        "code=" + infoBean.getCode().name()
                            + " elapsedMs=" + seekElapsedMs(holder)
                    );
                }
            }
        });
        player.setOnLoadingStatusListener(new IPlayer.OnLoadingStatusListener() {
            @Override
            public void onLoadingBegin() {
                if (!holder.isSeeking) {
                    return;
                }
                // A loading phase seen during a seek makes finishSeek report
                // hls_or_network_loading unless a network retry was also seen.
                holder.seekSawLoading = true;
                probe(
                    holder,
                    "seek.loading.start",
                    "elapsedMs=" + seekElapsedMs(holder)
                        + " "
                        + seekSnapshot(holder, holder.seekFromMs, holder.seekTargetMs)
                );
            }

            @Override
            public void onLoadingProgress(int percent, float networkKbps) {
                if (!holder.isSeeking) {
                    return;
                }
                // Logs only when the percent has risen at least 20 above the last logged value, or
                // has reached 100. From -1, values 0 to 18 are skipped and 19 is logged; then 39
                // or more is needed.
                if (percent < holder.lastSeekLoadingPercent + 20 && percent < 100) {
                    return;
                }
                holder.lastSeekLoadingPercent = percent;
                probe(
                    holder,
                    "seek.loading.progress",
                    "percent=" + percent
                        + " kbps=" + networkKbps
                        + " elapsedMs=" + seekElapsedMs(holder)
                );
            }

            @Override
            public void onLoadingEnd() {
                if (!holder.isSeeking) {
                    return;
                }
                probe(
                    holder,
                    "seek.loading.end",
                    "elapsedMs=" + seekElapsedMs(holder)
                        + " bufferedMs=" + holder.bufferedPositionMs
                );
            }
        });
        player.setOnStateChangedListener(state -> {
            // While priming, state changes drive the prime to completion instead of setting
            // isPlaying.
            if (holder.primingFirstFrame) {
                completePrimeIfPaused(holder, state);
            } else {
                // State value 3 is the only value treated as playing.
                holder.isPlaying = state == 3;
            }
            if (holder.isSeeking) {
                probe(holder, "seek.state", "value=" + state + " elapsedMs=" + seekElapsedMs(holder));
            }
            probe(holder, "state", "value=" + state + " playing=" + holder.isPlaying);
            emitStatus(holder);
        });
        player.setOnCompletionListener(() -> {
            holder.isPlaying = false;
            // At completion the position is raised to the duration if it was behind, so JS sees
            // the end reached.
            holder.currentPositionMs = Math.max(holder.currentPositionMs, holder.durationMs);
            probe(holder, "completion", "currentMs=" + holder.currentPositionMs);
            emitStatus(holder);
        });
        // Syncs texture visibility with the current media type for the new player.
        applyMediaType(holder);
        try {
            probe(holder, "prepare.begin", "");
            player.prepare();
        } catch (RuntimeException error) {
            // On a synchronous prepare failure, holder.player is cleared first so listener guards
            // ignore this instance; then it is released and START_FAILED is emitted.
            holder.player = null;
            player.setSurface(null);
            player.release();
            emitError(
                holder,
                "player",
                "START_FAILED",
                error.getMessage()
            );
        }
    }

    /**
     * Reads SDK track info and can only resolve video as present. A track list without a video
     * track leaves the result pending, so a later tick, the first frame or the fallback decides.
     */
    private void updateHasVideoFromMediaInfo(SecureHlsPlayerContainer holder, AliPlayer player) {
        if (holder.hasVideoResolved || holder.player != player) {
            return;
        }
        MediaInfo mediaInfo = player.getMediaInfo();
        if (mediaInfo == null) {
            return;
        }
        List<TrackInfo> tracks = mediaInfo.getTrackInfos();
        if (tracks == null || tracks.isEmpty()) {
            return;
        }
        for (TrackInfo track : tracks) {
            if (track == null || track.getType() == null) {
                continue;
            }
            if (track.getType() == TrackInfo.Type.TYPE_VIDEO) {
                probe(holder, "hasVideo.tracks", "value=true");
                applyProbeHasVideo(holder, true);
                return;
            }
        }
        probe(holder, "hasVideo.tracks", "value=pending_no_video_track");
    }

    /**
     * The first conclusion wins, and later calls do nothing once resolved. A null result marks the
     * probe as failed, and the source falls back to video now if the player is prepared, or later
     * in the prepared listener.
     */
    private void applyProbeHasVideo(SecureHlsPlayerContainer holder, Boolean probedHasVideo) {
        if (holder.hasVideoResolved) {
            return;
        }
        if (probedHasVideo != null) {
            holder.hasVideo = probedHasVideo;
            holder.hasVideoResolved = true;
            holder.probeFailedUnresolved = false;
            probe(
                holder,
                "hasVideo.bridge",
                "resolved=true value=" + holder.hasVideo
            );
            emitStatus(holder);
            if (holder.hasVideo) {
                // Only a positive result starts priming; an audio-only result leaves the player
                // idle until a play command.
                primeFirstFrameIfNeeded(holder);
            }
            return;
        }
        holder.probeFailedUnresolved = true;
        probe(holder, "hasVideo.bridge", "resolved=false value=unresolved");
        if (holder.playerPrepared) {
            resolveHasVideoAsVideoFallback(holder);
        }
    }

    /**
     * Treats an unresolved source as video and primes it; it does nothing if something else
     * already resolved it.
     */
    private void resolveHasVideoAsVideoFallback(SecureHlsPlayerContainer holder) {
        if (holder.hasVideoResolved) {
            return;
        }
        holder.hasVideo = true;
        holder.hasVideoResolved = true;
        holder.probeFailedUnresolved = false;
        probe(holder, "hasVideo.fallback", "reason=probe_unresolved_player_prepared");
        emitStatus(holder);
        primeFirstFrameIfNeeded(holder);
    }

    private void primeFirstFrameIfNeeded(SecureHlsPlayerContainer holder) {
        // Priming needs a player, a non-audio media type, video resolved as present, and no prime
        // or playback already under way.
        if (
            holder.player == null
                || MEDIA_TYPE_AUDIO.equals(holder.currentMediaType)
                || !holder.hasVideoResolved
                || !holder.hasVideo
                || holder.primingFirstFrame
                || holder.primePauseRequested
                || holder.isPlaying
        ) {
            return;
        }
        holder.primingFirstFrame = true;
        holder.primePauseRequested = false;
        // Starts muted so a first frame can decode and render without sound; isPlaying stays false
        // so JS does not see playback.
        holder.player.setMute(true);
        holder.player.start();
        holder.isPlaying = false;
        probe(holder, "prime.begin", "");
        emitStatus(holder);
    }

    /**
     * Can be called several times (rendering start, video rendered, progress ticks); each call
     * reissues the pause, and priming ends only when completePrimeIfPaused sees a non-playing
     * state.
     */
    private void finishPrimeFirstFrame(SecureHlsPlayerContainer holder) {
        if (!holder.primingFirstFrame || holder.player == null) {
            return;
        }
        holder.primePauseRequested = true;
        holder.player.pause();
        holder.isPlaying = false;
        probe(holder, "prime.pause", "");
        emitStatus(holder);
    }

    /**
     * State-driven end of priming. If the player still reports state 3 after the pause was
     * requested, it pauses again and waits for the next state change.
     */
    private void completePrimeIfPaused(SecureHlsPlayerContainer holder, int playerState) {
        if (!holder.primingFirstFrame || holder.player == null) {
            return;
        }
        holder.isPlaying = false;
        if (!holder.primePauseRequested) {
            return;
        }
        if (playerState == 3) {
            holder.player.pause();
            probe(holder, "prime.pause.retry", "");
            return;
        }
        holder.primingFirstFrame = false;
        holder.primePauseRequested = false;
        // The seek back to 0 is skipped while a user seek is running, so a seek issued during
        // priming is not overridden.
        if (holder.currentPositionMs > 0 && !holder.isSeeking) {
            // 预热期间位置已前进，回到起点
            holder.player.seekTo(0L, IPlayer.SeekMode.Accurate);
            holder.currentPositionMs = 0;
        }
        holder.player.setMute(false);
        holder.isPlaying = false;
        probe(holder, "prime.done", "");
        emitStatus(holder);
    }

    /**
     * Trims and lower-cases the value, so " Audio " becomes "audio"; null or blank becomes "video"
     * without an error, and any other value emits an error and becomes "video".
     */
    private String normalizeMediaType(SecureHlsPlayerContainer holder, String mediaType) {
        if (mediaType == null || mediaType.trim().isEmpty()) {
            return MEDIA_TYPE_VIDEO;
        }
        String normalized = mediaType.trim().toLowerCase();
        if (MEDIA_TYPE_AUDIO.equals(normalized) || MEDIA_TYPE_VIDEO.equals(normalized)) {
            return normalized;
        }
        emitError(
            holder,
            "validation",
            "INVALID_MEDIA_TYPE",
            "media_type must be video or audio"
        );
        return MEDIA_TYPE_VIDEO;
    }

    private void applyMediaType(SecureHlsPlayerContainer holder) {
        int visibility = MEDIA_TYPE_AUDIO.equals(holder.currentMediaType) ? View.GONE : View.VISIBLE;
        holder.textureView.setVisibility(visibility);
    }

    private void applyControlCommand(
        SecureHlsPlayerContainer holder,
        @Nullable ReadableMap command
    ) {
        // Commands that arrive before a player exists are dropped, and their nonce is not
        // recorded.
        if (command == null || holder.player == null || !command.hasKey("action")) {
            return;
        }
        // A nonzero nonce equal to the last one means the same command was applied again, so it is
        // skipped; a missing nonce (0) is never skipped.
        int nextCommandNonce = command.hasKey("nonce") ? command.getInt("nonce") : 0;
        if (nextCommandNonce != 0 && nextCommandNonce == holder.lastControlCommandNonce) {
            return;
        }
        holder.lastControlCommandNonce = nextCommandNonce;
        String action = command.getString("action");
        probe(
            holder,
            "command",
            "action=" + action
                + (command.hasKey("value") ? " value=" + command.getDouble("value") : "")
        );
        if ("play".equals(action)) {
            // Play and pause both cancel any priming and unmute, so a user action always overrides
            // the muted first-frame prime.
            holder.primingFirstFrame = false;
            holder.primePauseRequested = false;
            holder.player.setMute(false);
            holder.player.start();
            holder.isPlaying = true;
        } else if ("pause".equals(action)) {
            holder.primingFirstFrame = false;
            holder.primePauseRequested = false;
            holder.player.pause();
            holder.player.setMute(false);
            holder.isPlaying = false;
        } else if (("seek".equals(action) || "seekAndPlay".equals(action))
            && command.hasKey("value")) {
            // The target is rounded and clamped at 0, so 12345.6 becomes 12346 and -3 becomes 0.
            long nextPosition = Math.max(0, Math.round(command.getDouble("value")));
            // 新的 seek 代次使上一次 seek 的 watchdog 失效（连续快进只保留最新一次）
            holder.seekFromMs = holder.currentPositionMs;
            holder.isSeeking = true;
            holder.seekTargetMs = nextPosition;
            holder.seekGeneration++;
            final int generation = holder.seekGeneration;
            // The reported position jumps to the target at once, so JS shows the target while
            // stale progress ticks are suppressed.
            holder.currentPositionMs = nextPosition;
            holder.seekStartedAtMs = System.currentTimeMillis();
            holder.seekSawLoading = false;
            holder.seekSawNetworkRetry = false;
            holder.seekStaleProgressCount = 0;
            holder.seekWalkCount = 0;
            holder.lastSeekLoadingPercent = -1;
            probe(holder, "seek.begin", seekSnapshot(holder, holder.seekFromMs, nextPosition));
            holder.player.seekTo(nextPosition, IPlayer.SeekMode.Accurate);
            if ("seekAndPlay".equals(action)) {
                holder.primingFirstFrame = false;
                holder.primePauseRequested = false;
                holder.player.setMute(false);
                holder.player.start();
                holder.isPlaying = true;
            }
            // watchdog：8s 后若仍是同一次 seek，强制解除 isSeeking
            holder.postDelayed(() -> {
                if (holder.seekGeneration != generation) {
                    return;
                }
                if (holder.isSeeking) {
                    probe(
                        holder,
                        "seek.timeout",
                        "elapsedMs=" + seekElapsedMs(holder)
                            + " sawLoading=" + holder.seekSawLoading
                            + " sawNetworkRetry=" + holder.seekSawNetworkRetry
                            + " staleCount=" + holder.seekStaleProgressCount
                            + " walkCount=" + holder.seekWalkCount
                            + " "
                            + seekSnapshot(holder, holder.seekFromMs, holder.seekTargetMs)
                    );
                }
                holder.isSeeking = false;
            }, 8_000);
        } else if ("rate".equals(action) && command.hasKey("value")) {
            // The rate is passed to the SDK as given, without range checks.
            float rate = (float) command.getDouble("value");
            holder.player.setSpeed(rate);
            holder.playbackRate = rate;
        }
        // Every accepted command is followed by a status event, even an unknown action or a seek
        // without a value.
        emitStatus(holder);
    }

    private void releasePlayer(SecureHlsPlayerContainer holder) {
        // Full teardown used for an empty source and for view drop; requestVersion is bumped and
        // currentSourceUrl cleared so pending callbacks fail isCurrentRequest.
        probe(
            holder,
            "release",
            "hasSource=" + (holder.currentSourceUrl != null)
                + " hasPlayer=" + (holder.player != null)
        );
        holder.requestVersion.incrementAndGet();
        holder.currentSourceUrl = null;
        releasePlayerState(holder);
    }

    /**
     * Releases the player, stops the resolver session and deletes the EHLS session directory, but
     * leaves currentSourceUrl and requestVersion unchanged.
     */
    private void releasePlayerState(SecureHlsPlayerContainer holder) {
        releaseAliPlayer(holder);
        holder.resolver.stopPlaybackSession();
        cleanupEhlsSession(holder.ehlsManager, holder.ehlsSessionRoot);
        holder.ehlsSessionRoot = null;
        holder.ehlsPlaybackSession = null;
    }

    /**
     * A null root means there is no EHLS session; an IOException during deletion is swallowed.
     */
    private static void cleanupEhlsSession(EhlsManager manager, @Nullable File sessionRoot) {
        if (sessionRoot == null) {
            return;
        }
        try {
            manager.cleanupSession(sessionRoot);
        } catch (IOException ignored) {
            // Cleanup failures are ignored.
        }
    }

    private void releaseAliPlayer(SecureHlsPlayerContainer holder) {
        // The render listeners are removed before stop so no late frame can end a prime; clearing
        // holder.player makes the other listeners' guards skip this instance.
        if (holder.player != null) {
            holder.player.setOnRenderingStartListener(null);
            holder.player.setOnVideoRenderedListener(null);
            holder.player.stop();
            holder.player.setSurface(null);
            holder.player.release();
            holder.player = null;
        }
        holder.currentPositionMs = 0;
        holder.bufferedPositionMs = 0;
        holder.durationMs = 0;
        holder.isPlaying = false;
        holder.playbackRate = 1f;
        holder.isSeeking = false;
        holder.seekTargetMs = 0;
        holder.seekFromMs = 0;
        // Bumping the generation disables any pending seek watchdog from the released player.
        holder.seekGeneration++;
        holder.primingFirstFrame = false;
        holder.primePauseRequested = false;
        // hasVideo 与 renderSurface 不在此重置。
        holder.hasVideoResolved = false;
        holder.playerPrepared = false;
        holder.probeFailedUnresolved = false;
        // 分片时长与精确 seek 窗口恢复默认值。
        holder.typicalSegmentDurationMs = 0;
        holder.maxAccurateSeekDeltaMs = 70000L;
        emitStatus(holder);
    }

    private boolean isCurrentRequest(
        SecureHlsPlayerContainer holder,
        String sourceUrl,
        int requestVersion
    ) {
        // Both the version and the URL must match; the URL check also rejects callbacks after
        // releasePlayer set currentSourceUrl to null.
        return requestVersion == holder.requestVersion.get()
            && sourceUrl.equals(holder.currentSourceUrl);
    }

    private static void emitError(
        @Nullable SecureHlsPlayerContainer holder,
        String stage,
        String code,
        @Nullable String message
    ) {
        // Null stage, code or message are sent as empty strings; if there is no holder or no
        // UIManagerModule, nothing is sent.
        if (holder == null) {
            return;
        }
        // The cast holds because createViewInstance always builds containers with a
        // ThemedReactContext.
        ThemedReactContext reactContext = (ThemedReactContext) holder.getContext();
        UIManagerModule uiManager = reactContext.getNativeModule(UIManagerModule.class);
        if (uiManager == null) {
            // 没有 UIManager 时不派发事件。
            return;
        }

        WritableMap payload = Arguments.createMap();
        payload.putString("stage", stage == null ? "" : stage);
        payload.putString("code", code == null ? "" : code);
        payload.putString("message", message == null ? "" : message);
        uiManager
            .getEventDispatcher()
            .dispatchEvent(new SecureHlsPlayerEvent(holder.getId(), "topError", payload));
    }

    /**
     * Sends a full snapshot of the playback state on every call; times are in ms and sent as
     * doubles.
     */
    private static void emitStatus(@Nullable SecureHlsPlayerContainer holder) {
        if (holder == null) {
            return;
        }
        ThemedReactContext reactContext = (ThemedReactContext) holder.getContext();
        UIManagerModule uiManager = reactContext.getNativeModule(UIManagerModule.class);
        if (uiManager == null) {
            return;
        }
        WritableMap payload = Arguments.createMap();
        payload.putDouble("currentTime", holder.currentPositionMs);
        payload.putDouble("duration", holder.durationMs);
        payload.putDouble("bufferedPosition", holder.bufferedPositionMs);
        payload.putBoolean("isPlaying", holder.isPlaying);
        payload.putDouble("rate", holder.playbackRate);
        payload.putBoolean("isPrepared", holder.playerPrepared);
        payload.putDouble("maxAccurateSeekDeltaMs", holder.maxAccurateSeekDeltaMs);
        payload.putDouble("typicalSegmentDurationMs", holder.typicalSegmentDurationMs);
        // 未解析时不下发 hasVideo。
        if (holder.hasVideoResolved) {
            payload.putBoolean("hasVideo", holder.hasVideo);
        }
        uiManager
            .getEventDispatcher()
            .dispatchEvent(new SecureHlsPlayerEvent(holder.getId(), "topStatus", payload));
    }

    private static long seekElapsedMs(@Nullable SecureHlsPlayerContainer holder) {
        // Returns 0 until a seek has recorded its start time; otherwise the result is never
        // negative.
        if (holder == null || holder.seekStartedAtMs <= 0) {
            return 0L;
        }
        return Math.max(0L, System.currentTimeMillis() - holder.seekStartedAtMs);
    }

    /**
     * 按当前源的分片时长计算精确 seek 窗口，并记入 holder 供 status 上报。
     * resolver 未给出分片时长时，本地 .m3u8 直接读取文件推算。
     */
    private static long applyAccurateSeekWindow(
        SecureHlsPlayerContainer holder,
        @Nullable String playbackUrl
    ) {
        // The resolver's segment length is used first; only when it is 0 or less is a local .m3u8
        // playlist read from disk and measured.
        long segmentMs = holder.resolver.typicalSegmentDurationMs();
        if (segmentMs <= 0 && playbackUrl != null) {
            Uri uri = Uri.parse(playbackUrl);
            // A URL with no scheme is a bare path, and a "file" URI uses its path; remote URLs are
            // never read here.
            boolean local = uri.getScheme() == null
                || "file".equalsIgnoreCase(uri.getScheme());
            String path = uri.getScheme() == null ? playbackUrl : uri.getPath();
            if (local && path != null && path.toLowerCase().endsWith(".m3u8")) {
                segmentMs = SecureHlsResolver.typicalSegmentDurationMs(readLocalText(new File(path)));
            }
        }
        // The window comes from the segment length; it is stored on holder and returned so the
        // caller can cast it to int for the SDK.
        long accurateMaxDeltaMs = SecureHlsResolver.accurateSeekMaxDeltaMs(segmentMs);
        holder.typicalSegmentDurationMs = segmentMs;
        holder.maxAccurateSeekDeltaMs = accurateMaxDeltaMs;
        probe(
            holder,
            "seek.window",
            "segmentMs=" + segmentMs + " maxAccurateSeekDeltaMs=" + accurateMaxDeltaMs
        );
        return accurateMaxDeltaMs;
    }

    private static String readLocalText(@Nullable File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        // The "\\A" delimiter reads the whole file as one token; an empty file or any read error
        // yields "".
        try (Scanner scanner = new Scanner(file, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * 根据 buffered 与窗口阈值归纳「seek 加载慢」的可能原因，供日志检索。
     */
    private static String seekSuspects(
        long fromMs,
        long targetMs,
        long bufferedMs,
        boolean localEhls,
        long accurateMaxDeltaMs
    ) {
        // Example: from 10000 to target 50000, buffered 20000, window 70000. Delta is 40000; 50000
        // > 21500 so it is out of buffer; 40000 is within the window and at least 30000, so a
        // non-EHLS seek gives "out_of_buffer_need_hls_fetch,accurate_seek_decode_from_keyframe".
        long deltaMs = Math.abs(targetMs - fromMs);
        // A backward seek is never counted as in buffer, because the target must be at or after
        // the origin.
        boolean inBuffer = targetMs >= fromMs && targetMs <= bufferedMs + 1_500L;
        StringBuilder sb = new StringBuilder();
        if (!inBuffer) {
            sb.append(localEhls ? "out_of_buffer_local_maybe_undecrypted" : "out_of_buffer_need_hls_fetch");
        }
        if (deltaMs > accurateMaxDeltaMs) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append("beyond_accurate_delta");
        } else if (deltaMs >= FAR_SEEK_MS) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append("accurate_seek_decode_from_keyframe");
        }
        if (inBuffer && deltaMs >= FAR_SEEK_MS) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append("in_buffer_but_accurate_mode_still_decodes");
        }
        // A seek that triggers none of the tags is labelled near_seek.
        return sb.length() == 0 ? "near_seek" : sb.toString();
    }

    private static String seekSnapshot(
        SecureHlsPlayerContainer holder,
        long fromMs,
        long targetMs
    ) {
        // A non-null EHLS playback session marks the current source as a local EHLS package.
        boolean localEhls = holder.ehlsPlaybackSession != null;
        long deltaMs = Math.abs(targetMs - fromMs);
        boolean inBuffer = targetMs >= fromMs && targetMs <= holder.bufferedPositionMs + 1_500L;
        boolean far = deltaMs >= FAR_SEEK_MS;
        return "fromMs=" + fromMs
            + " targetMs=" + targetMs
            + " deltaMs=" + deltaMs
            + " bufferedMs=" + holder.bufferedPositionMs
            + " bufferAheadMs=" + (holder.bufferedPositionMs - fromMs)
            + " durationMs=" + holder.durationMs
            + " inBuffer=" + inBuffer
            + " far=" + far
            + " localEhls=" + localEhls
            + " seekMode=Accurate"
            + " segmentMs=" + holder.typicalSegmentDurationMs
            + " maxAccurateSeekDeltaMs=" + holder.maxAccurateSeekDeltaMs
            + " suspects=" + seekSuspects(
                fromMs,
                targetMs,
                holder.bufferedPositionMs,
                localEhls,
                holder.maxAccurateSeekDeltaMs
            );
    }

    private static void finishSeek(
        SecureHlsPlayerContainer holder,
        long currentMs,
        String reason
    ) {
        // Only the first call for a seek logs anything, because isSeeking is cleared here.
        if (!holder.isSeeking) {
            return;
        }
        holder.isSeeking = false;
        long elapsedMs = seekElapsedMs(holder);
        // Reasons are chosen in priority order. Example: no retry, no loading, 2000 ms elapsed,
        // 40000 ms jump gives accurate_decode_without_loading; a 5000 ms jump with the same timing
        // gives seek_completed.
        String stalled = holder.seekSawNetworkRetry
            ? "network_retry"
            : holder.seekSawLoading
                ? "hls_or_network_loading"
                : elapsedMs >= 1_500L && Math.abs(holder.seekTargetMs - holder.seekFromMs) >= FAR_SEEK_MS
                    ? "accurate_decode_without_loading"
                    : "seek_completed";
        probe(
            holder,
            "seek.end",
            "elapsedMs=" + elapsedMs
                + " why=" + stalled
                + " trigger=" + reason
                + " currentMs=" + currentMs
                + " sawLoading=" + holder.seekSawLoading
                + " sawNetworkRetry=" + holder.seekSawNetworkRetry
                + " staleCount=" + holder.seekStaleProgressCount
                + " walkCount=" + holder.seekWalkCount
                + " "
                + seekSnapshot(holder, holder.seekFromMs, holder.seekTargetMs)
        );
    }

    private static void probe(
        @Nullable SecureHlsPlayerContainer holder,
        String event,
        @Nullable String detail
    ) {
        // Only events whose name starts with "seek." are written to the log; all other events are
        // dropped here.
        if (holder == null || event == null || !event.startsWith("seek.")) {
            return;
        }
        String suffix = detail == null || detail.isEmpty() ? "" : " " + detail;
        Log.d(
            DIAGNOSTIC_TAG,
            "platform=android instance=" + holder.diagnosticId + " event=" + event + suffix
        );
    }

    /**
     * Carries one named event and its payload to the JS view with the given tag.
     */
    private static final class SecureHlsPlayerEvent extends Event<SecureHlsPlayerEvent> {
        private final String eventName;
        private final WritableMap payload;

        SecureHlsPlayerEvent(int viewTag, String eventName, WritableMap payload) {
            super(viewTag);
            this.eventName = eventName;
            this.payload = payload;
        }

        @Override
        public String getEventName() {
            return eventName;
        }

        /**
         * Coalescing is off, so every status and error event is delivered and none is merged with
         * a later one.
         */
        @Override
        public boolean canCoalesce() {
            return false;
        }

        @Override
        public void dispatch(RCTEventEmitter rctEventEmitter) {
            rctEventEmitter.receiveEvent(getViewTag(), getEventName(), payload);
        }
    }
}
