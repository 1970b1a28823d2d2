/*
 * Exposes an Aliyun AliPlayer as a React Native view whose playback is driven by props and
 * reported back through direct events. Prop setters only store values on the container view. After
 * each prop batch, applyPlayback compares the stored URL, fallback URL and reload token with the
 * values last applied; when any of them differ, play tears down the old player and builds a new
 * one. Each player callback that can emit checks first that its player is still the container's
 * current one, so a released player cannot emit events. While a player exists, a main-thread timer
 * polls its track info once per second.
 */
package cn.dranora.saas.alphasaas.aliyunplayer;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.AliPlayerGlobalSettings;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.videoview.AliDisplayView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.List;
import java.util.Map;

public class AliyunPlayerViewManager extends SimpleViewManager<FrameLayout> {
    static final String REACT_CLASS = "AliyunPlayerView";
    /**
     * Delay between track polls; it must stay positive, or the timer reposts itself with no pause.
     */
    private static final long TRACK_RECEIVE_INTERVAL_MS = 1000;

    @Override
    protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
        return new AliyunPlayerContainer(reactContext);
    }

    /**
     * Maps each native event name passed to dispatchEvent to the JS prop that receives it; a name
     * missing here would not reach JS.
     */
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.of(
            "topFirstFrame", MapBuilder.of("registrationName", "onFirstFrame"),
            "topTraceId", MapBuilder.of("registrationName", "onTraceId"),
            "topError", MapBuilder.of("registrationName", "onError"),
            "topTracksInfo", MapBuilder.of("registrationName", "onTracksInfo"),
            "topProgress", MapBuilder.of("registrationName", "onProgress"),
            "topDiagnostic", MapBuilder.of("registrationName", "onDiagnostic")
        );
    }

    /**
     * Empty strings are stored as null, so applyPlayback and play only need null checks.
     */
    @ReactProp(name = "player_url")
    public void setPlayerUrl(FrameLayout view, String url) {
        AliyunPlayerContainer container = (AliyunPlayerContainer) view;
        container.playerUrl = (url == null || url.isEmpty()) ? null : url;
    }

    @ReactProp(name = "downgrade_url")
    public void setDowngradeUrl(FrameLayout view, String url) {
        AliyunPlayerContainer container = (AliyunPlayerContainer) view;
        container.downgradeUrl = (url == null || url.isEmpty()) ? null : url;
    }

    @ReactProp(name = "cover_url")
    public void setCoverUrl(FrameLayout view, String url) {
        AliyunPlayerContainer container = (AliyunPlayerContainer) view;
        container.coverUrl = (url == null || url.isEmpty()) ? null : url;
    }

    /**
     * Unlike the other props, the trace id is pushed straight into a running player and does not
     * trigger a rebuild.
     */
    @ReactProp(name = "trace_id")
    public void setTraceId(FrameLayout view, String traceId) {
        AliyunPlayerContainer container = (AliyunPlayerContainer) view;
        container.traceId = traceId;
        if (container.player != null) {
            container.player.setTraceId(traceId);
        }
    }

    @ReactProp(name = "muted", defaultBoolean = false)
    public void setMuted(FrameLayout view, boolean muted) {
        AliyunPlayerContainer container = (AliyunPlayerContainer) view;
        container.muted = muted;
    }

    /**
     * Bumping this token with an unchanged URL makes applyPlayback see a source change and rebuild
     * the player, for example when the token goes from 0 to 1.
     */
    @ReactProp(name = "reload_token", defaultInt = 0)
    public void setReloadToken(FrameLayout view, int token) {
        AliyunPlayerContainer container = (AliyunPlayerContainer) view;
        container.reloadToken = token;
    }

    /**
     * Not part of the source-change check: changing it alone does not rebuild, and the new value
     * is captured only when the next player is built.
     */
    @ReactProp(name = "playback_generation", defaultInt = 0)
    public void setPlaybackGeneration(FrameLayout view, int generation) {
        AliyunPlayerContainer container = (AliyunPlayerContainer) view;
        container.playbackGeneration = generation;
    }

    /**
     * Runs once after all props of a batch are set, so applyPlayback sees the URL, fallback URL,
     * token and mute state together.
     */
    @Override
    protected void onAfterUpdateTransaction(FrameLayout view) {
        super.onAfterUpdateTransaction(view);
        applyPlayback((AliyunPlayerContainer) view);
    }

    private void applyPlayback(AliyunPlayerContainer container) {
        String nextUrl = container.playerUrl;
        // An empty URL stops playback. The reload token is recorded as applied, so setting a URL
        // later rebuilds because the URL changed, not because of a stale token.
        if (nextUrl == null || nextUrl.isEmpty()) {
            releasePlayer(container);
            container.appliedPlayerUrl = null;
            container.appliedDowngradeUrl = null;
            container.appliedReloadToken = container.reloadToken;
            return;
        }

        // Only these three inputs choose a rebuild; cover URL, mute, trace id and playback
        // generation are picked up by the next build or applied in place.
        boolean sourceChanged = !TextUtils.equals(nextUrl, container.appliedPlayerUrl)
            || !TextUtils.equals(container.downgradeUrl, container.appliedDowngradeUrl)
            || container.reloadToken != container.appliedReloadToken;
        // With the same source, only mute is applied to the live player, which avoids restarting
        // the stream.
        if (!sourceChanged) {
            if (container.player != null) {
                container.player.setMute(container.muted);
            }
            return;
        }

        play(container, nextUrl);
    }

    /**
     * The old player is released first, so at most one player is attached to the display view.
     * Generation and prop URL are captured now, and this player's events keep reporting them even
     * after the props change.
     */
    private void play(AliyunPlayerContainer container, String url) {
        releasePlayer(container);
        int playbackGeneration = container.playbackGeneration;
        String playerUrl = container.playerUrl;
        boolean isArtc = url.startsWith("artc://");
        AliPlayer player = AliPlayerFactory.createAliPlayer(container.getContext());
        player.setTraceId(container.traceId);

        PlayerConfig config = player.getConfig();
        // One progress callback per second, which drives the topProgress events below.
        config.mPositionTimerIntervalMs = 1000;
        if (isArtc) {
            AliPlayerGlobalSettings.setOption(6, 1);
            config.mMaxDelayTime = 1000;
            config.mStartBufferDuration = 10;
            config.mHighBufferDuration = 10;
            config.mNetworkTimeout = 2500;
            config.mNetworkRetryCount = 1;
        }
        player.setConfig(config);

        UrlSource source = new UrlSource();
        source.setUri(url);
        if (container.coverUrl != null) {
            source.setCoverPath(container.coverUrl);
        }

        player.setDisplayView(container.displayView);
        player.setDataSource(source);
        // Both conditions must hold to register the fallback source with the player; the error
        // listener below also has its own manual fallback.
        if (isArtc && container.downgradeUrl != null) {
            UrlSource downgradeSource = new UrlSource();
            downgradeSource.setUri(container.downgradeUrl);
            player.enableDowngrade(downgradeSource, config);
        }
        player.setMute(container.muted);
        player.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FIT);
        // The identity check drops callbacks that a replaced player still delivers.
        player.setOnRenderingStartListener(() -> {
            if (container.player != player) return;
            emitFirstFrameOnce(container, player, playbackGeneration, playerUrl);
        });
        player.setOnInfoListener(infoBean -> {
            if (container.player != player) return;
            if (infoBean.getCode() == InfoCode.DemuxerTraceID) {
                emitTraceId(container, infoBean.getExtraMsg(), playbackGeneration, playerUrl);
            } else if (infoBean.getCode() == InfoCode.CurrentPosition) {
                // The position is in milliseconds, clamped at zero, and sent in seconds: 2500
                // becomes 2.5 and -40 becomes 0.
                long currentTime = Math.max(0, infoBean.getExtraValue());
                WritableMap payload = createPlaybackPayload(playbackGeneration, playerUrl);
                payload.putDouble("currentTime", currentTime / 1000.0);
                dispatchEvent(container, "topProgress", payload);
            } else if (infoBean.getCode() == InfoCode.DirectComponentMSG ||
                infoBean.getCode() == InfoCode.AudioCodecNotSupport ||
                infoBean.getCode() == InfoCode.AudioDecoderDeviceError ||
                infoBean.getCode() == InfoCode.NetworkRetry ||
                infoBean.getCode() == InfoCode.NetworkRetrySuccess) {
                emitDiagnostic(container, playbackGeneration, playerUrl, url, "player-info",
                    infoBean.getCode().name(), infoBean.getExtraMsg(), false);
            }
        });
        player.setOnErrorListener(errorInfo -> {
            if (container.player != player) return;
            // Error codes are compared by enum name, and only four of them on an artc source with
            // a fallback URL cause a rebuild. Any other error is reported to JS as topError.
            boolean shouldFallback = isArtc && container.downgradeUrl != null && (
                "ERROR_NETWORK_CONNECT_TIMEOUT".equals(errorInfo.getCode().name()) ||
                "ERROR_NETWORK_HTTP_403".equals(errorInfo.getCode().name()) ||
                "ERROR_NETWORK_HTTP_404".equals(errorInfo.getCode().name()) ||
                "ERROR_LIVE_STREAM_STOPPED".equals(errorInfo.getCode().name())
            );
            emitDiagnostic(container, playbackGeneration, playerUrl, url, "player-error",
                errorInfo.getCode().name(), errorInfo.getMsg(), shouldFallback);
            if (shouldFallback) {
                play(container, container.downgradeUrl);
                return;
            }
            emitError(container, errorInfo.getCode().name(), errorInfo.getMsg(), playbackGeneration, playerUrl);
        });
        // No identity check is needed here, because emitFirstFrameOnce makes it, and the flag
        // keeps this and the rendering-start listener from both emitting.
        player.setOnVideoRenderedListener((firstFrameTime, lastFrameTime) -> {
            emitFirstFrameOnce(container, player, playbackGeneration, playerUrl);
        });

        // The player and its per-player flags are stored before prepare and start, so callbacks
        // raised while starting pass the identity check and see fresh flags.
        container.player = player;
        container.firstFrameReported = false;
        container.tracksInfoReported = false;
        container.tracksInfoHasVideo = false;
        container.appliedPlayerUrl = container.playerUrl;
        container.appliedDowngradeUrl = container.downgradeUrl;
        container.appliedReloadToken = container.reloadToken;
        player.prepare();
        player.start();
        startTrackLogTimer(container);
    }

    /**
     * Releases the player and stops the timer before the view goes away, so no callback or poll
     * runs against a dropped view.
     */
    @Override
    public void onDropViewInstance(FrameLayout view) {
        AliyunPlayerContainer container = (AliyunPlayerContainer) view;
        releasePlayer(container);
        super.onDropViewInstance(view);
    }

    /**
     * Any earlier runnable is removed first, so rebuilding never leaves two poll loops on the
     * shared handler. The loop keeps reposting until the player is null or stopTrackLogTimer
     * removes it.
     */
    private void startTrackLogTimer(AliyunPlayerContainer holder) {
        stopTrackLogTimer(holder);
        holder.trackLogRunnable = new Runnable() {
            @Override
            public void run() {
                AliPlayer player = holder.player;
                if (player == null) return;
                MediaInfo mediaInfo = player.getMediaInfo();
                onTracksReceived(holder, mediaInfo);
                holder.trackLogHandler.postDelayed(this, TRACK_RECEIVE_INTERVAL_MS);
            }
        };
        holder.trackLogHandler.post(holder.trackLogRunnable);
    }

    private void onTracksReceived(AliyunPlayerContainer container, MediaInfo mediaInfo) {
        maybeEmitTracksInfo(container, mediaInfo);
    }

    /**
     * Emits at most twice per player: once at the first poll that finds tracks, and once more if
     * video first appears later. Example: audio only gives hasVideo false, a later poll with one
     * video track emits again, and further polls emit nothing.
     */
    private void maybeEmitTracksInfo(AliyunPlayerContainer container, MediaInfo mediaInfo) {
        if (mediaInfo == null || container.player == null) return;
        List<TrackInfo> trackInfos = mediaInfo.getTrackInfos();
        if (trackInfos == null || trackInfos.isEmpty()) return;

        int videoCount = 0;
        int audioCount = 0;
        for (TrackInfo trackInfo : trackInfos) {
            // Null entries and tracks that are neither video nor audio are skipped and counted
            // nowhere.
            if (trackInfo == null || trackInfo.getType() == null) continue;
            if (trackInfo.getType() == TrackInfo.Type.TYPE_VIDEO) {
                videoCount += 1;
            } else if (trackInfo.getType() == TrackInfo.Type.TYPE_AUDIO) {
                audioCount += 1;
            }
        }

        boolean hasVideo = videoCount > 0;
        boolean shouldEmit = !container.tracksInfoReported ||
            (hasVideo && !container.tracksInfoHasVideo);
        if (!shouldEmit) return;

        container.tracksInfoReported = true;
        container.tracksInfoHasVideo = hasVideo;
        // Unlike the other events, this one reads the container's current generation and applied
        // URL instead of the values captured in play.
        WritableMap payload = createPlaybackPayload(container.playbackGeneration, container.appliedPlayerUrl);
        payload.putInt("videoCount", videoCount);
        payload.putInt("audioCount", audioCount);
        payload.putBoolean("hasVideo", hasVideo);
        dispatchEvent(container, "topTracksInfo", payload);
    }

    private void stopTrackLogTimer(AliyunPlayerContainer container) {
        if (container.trackLogRunnable != null) {
            container.trackLogHandler.removeCallbacks(container.trackLogRunnable);
            container.trackLogRunnable = null;
        }
    }

    /**
     * The player field is cleared before stop and release so that any late callback fails the
     * identity check. Listeners are detached and the display view is unbound before the native
     * release.
     */
    private void releasePlayer(AliyunPlayerContainer container) {
        stopTrackLogTimer(container);

        AliPlayer player = container.player;
        if (player == null) return;

        container.player = null;
        player.setOnStateChangedListener(null);
        player.setOnRenderingStartListener(null);
        player.setOnInfoListener(null);
        player.setOnErrorListener(null);
        player.setOnVideoRenderedListener(null);
        player.stop();
        player.setDisplayView(null);
        player.release();
    }

    /**
     * Each event carries the generation and prop URL, so JS can drop events that belong to an
     * older playback.
     */
    private WritableMap createPlaybackPayload(int playbackGeneration, String playerUrl) {
        WritableMap payload = Arguments.createMap();
        payload.putInt("playbackGeneration", playbackGeneration);
        payload.putString("playerUrl", playerUrl);
        return payload;
    }

    /**
     * The flag is reset in play, so each new player reports its first frame exactly once.
     */
    private void emitFirstFrameOnce(AliyunPlayerContainer container, AliPlayer player, int playbackGeneration, String playerUrl) {
        if (container.player != player || container.firstFrameReported) return;
        container.firstFrameReported = true;

        WritableMap payload = createPlaybackPayload(playbackGeneration, playerUrl);
        payload.putString("connectInfo", getPlayerProperty(player, IPlayer.PropertyKey.CONNECT_INFO));
        payload.putString("responseInfo", getPlayerProperty(player, IPlayer.PropertyKey.RESPONSE_INFO));
        payload.putBoolean("muted", player.isMute());
        dispatchEvent(container, "topFirstFrame", payload);
    }

    /**
     * A failed or null property read becomes an empty string, so the first-frame event is still
     * sent.
     */
    private String getPlayerProperty(AliPlayer player, IPlayer.PropertyKey key) {
        try {
            String value = player.getPropertyString(key);
            return value != null ? value : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private void emitTraceId(AliyunPlayerContainer container, String traceId, int playbackGeneration, String playerUrl) {
        WritableMap payload = createPlaybackPayload(playbackGeneration, playerUrl);
        payload.putString("traceId", traceId == null ? "" : traceId);
        dispatchEvent(container, "topTraceId", payload);
    }

    private void emitError(AliyunPlayerContainer container, String code, String message, int playbackGeneration, String playerUrl) {
        WritableMap payload = createPlaybackPayload(playbackGeneration, playerUrl);
        payload.putString("code", code == null ? "" : code);
        payload.putString("message", message == null ? "" : message);
        dispatchEvent(container, "topError", payload);
    }

    /**
     * requestedUrl is the URL this player actually opened (the fallback URL after a rebuild),
     * while playerUrl stays the prop URL captured in play.
     */
    private void emitDiagnostic(
        AliyunPlayerContainer container,
        int playbackGeneration,
        String playerUrl,
        String requestedUrl,
        String stage,
        String code,
        String message,
        boolean willRebuildWithFlv
    ) {
        WritableMap payload = createPlaybackPayload(playbackGeneration, playerUrl);
        payload.putString("stage", stage);
        payload.putString("code", code == null ? "" : code);
        payload.putString("message", message == null ? "" : message);
        payload.putString("requestedUrl", requestedUrl == null ? "" : requestedUrl);
        // Reads the container's current fallback URL, not the one the player was built with.
        payload.putString("fallbackUrl", container.downgradeUrl == null ? "" : container.downgradeUrl);
        payload.putBoolean("willRebuildWithFlv", willRebuildWithFlv);
        dispatchEvent(container, "topDiagnostic", payload);
    }

    /**
     * Events go through the UIManager's event dispatcher keyed by the container's view id. When
     * the module is unavailable, the event is silently dropped.
     */
    private void dispatchEvent(AliyunPlayerContainer container, String eventName, WritableMap payload) {
        ThemedReactContext reactContext = (ThemedReactContext) container.getContext();
        UIManagerModule uiManager = reactContext.getNativeModule(UIManagerModule.class);
        if (uiManager == null) return;
        uiManager.getEventDispatcher().dispatchEvent(new AliyunPlayerEvent(container.getId(), eventName, payload));
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Holds the display surface plus all per-view state: props as received, the values last
     * applied, the current player and its one-shot event flags.
     */
    private static class AliyunPlayerContainer extends FrameLayout {
        final AliDisplayView displayView;
        /**
         * Runs on the main looper, so the track polls run on the UI thread and never overlap.
         */
        final Handler trackLogHandler = new Handler(Looper.getMainLooper());

        AliPlayer player;
        String playerUrl;
        String downgradeUrl;
        String coverUrl;
        String traceId;
        String appliedPlayerUrl;
        String appliedDowngradeUrl;
        boolean muted;
        boolean firstFrameReported;
        boolean tracksInfoReported;
        boolean tracksInfoHasVideo;
        int reloadToken;
        int appliedReloadToken;
        int playbackGeneration;
        Runnable trackLogRunnable;

        AliyunPlayerContainer(ThemedReactContext context) {
            super(context);
            displayView = new AliDisplayView(context);
            displayView.setPreferDisplayView(AliDisplayView.DisplayViewType.SurfaceView);
            addView(displayView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));
            // The player adds its SurfaceView inside the display view on its own. Laying the
            // surface out by hand makes it fill the display view even when it is added after
            // layout.
            displayView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (child instanceof SurfaceView) {
                        child.post(() -> layoutRenderView(child));
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
        }

        /**
         * The re-layout is posted so that it runs after the display view has taken its new size.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            displayView.post(() -> {
                for (int i = 0; i < displayView.getChildCount(); i++) {
                    View child = displayView.getChildAt(i);
                    if (child instanceof SurfaceView) {
                        layoutRenderView(child);
                    }
                }
            });
        }

        private void layoutRenderView(View child) {
            int dw = displayView.getWidth();
            int dh = displayView.getHeight();
            // Skips a surface that has since been removed or moved, and any pass before the
            // display view has a size, since a 0×0 layout would hide the video.
            if (child.getParent() != displayView || dw == 0 || dh == 0) {
                return;
            }
            child.measure(
                View.MeasureSpec.makeMeasureSpec(dw, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dh, View.MeasureSpec.EXACTLY)
            );
            child.layout(0, 0, dw, dh);
        }
    }

    private static class AliyunPlayerEvent extends Event<AliyunPlayerEvent> {
        private final String eventName;
        private final WritableMap payload;

        AliyunPlayerEvent(int viewTag, String eventName, WritableMap payload) {
            super(viewTag);
            this.eventName = eventName;
            this.payload = payload;
        }

        @Override
        public String getEventName() {
            return eventName;
        }

        /**
         * Coalescing is off, so each progress and diagnostic event reaches JS instead of only the
         * latest one.
         */
        @Override
        public boolean canCoalesce() {
            return false;
        }

        @Override
        public void dispatch(RCTEventEmitter rctEventEmitter) {
            rctEventEmitter.receiveEvent(getViewTag(), eventName, payload);
        }
    }
}
