/*
 * Bridges a single RTC engine to JavaScript under the name AlivcLivePusher, for joining a channel,
 * showing the local camera preview and remote video in FrameLayouts, switching audio, and keeping
 * the meeting alive in the background through a foreground service. Most methods create the engine
 * lazily through setupEngine, then resolve their promise with a map holding success and ret, where
 * success means ret == 0. View binding is queued as React UI blocks and synchronized on the
 * module, like releaseEngine, so a release cannot destroy the engine halfway through binding.
 * Engine callbacks are forwarded to JS as device events. release and host destroy tear down both
 * the engine and the keep-alive service.
 */
package cn.dranora.saas.alphasaas.alivcpusher;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.dranora.saas.alphasaas.gscloud.LiveMeetingForegroundService;

import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineEventListener;
import com.alivc.rtc.AliRtcEngineNotify;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.UUID;

public class AlivcLivePusherModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private final ReactApplicationContext reactContext;
    /**
     * Null until setupEngine runs and reset to null by releaseEngine, so the next call after a
     * release builds a fresh engine.
     */
    private AliRtcEngine engine;
    private SurfaceView previewSurface;
    /**
     * True only after joinChannel returned 0; releaseEngine uses it to decide whether to call
     * leaveChannel.
     */
    private boolean joined;
    /**
     * An empty string means no keep-alive service is running on this module's behalf;
     * stopBackgroundKeepAlive checks and clears it.
     */
    private String keepAliveSessionId = "";

    AlivcLivePusherModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        // Registered so that onHostDestroy can release the engine and stop the service when the
        // host goes away.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "AlivcLivePusher";
    }

    @ReactMethod
    public void login(ReadableMap params, Promise promise) {
        String token = params.hasKey("token") ? params.getString("token") : null;
        String channelId = params.hasKey("channelId") ? params.getString("channelId") : null;
        String userId = params.hasKey("userId") ? params.getString("userId") : null;
        String name = params.hasKey("name") ? params.getString("name") : null;
        // Defaults to true when the key is absent: {} gives true, and {publishAudio: false} gives
        // false.
        boolean publishAudio = !params.hasKey("publishAudio") || params.getBoolean("publishAudio");

        // Only the token is validated; a null channelId, userId or name is passed straight to
        // joinChannel.
        if (TextUtils.isEmpty(token)) {
            promise.reject("PARAM_ERROR", "token is required");
            return;
        }

        try {
            // setupEngine does nothing for an existing engine, so the next line is what applies
            // publishAudio to an engine that was already created.
            setupEngine(publishAudio);
            engine.publishLocalAudioStream(publishAudio);
            int ret = engine.joinChannel(token, channelId, userId, name);
            // The join result reported later through onJoinChannelResult is sent to JS separately;
            // this flag only reflects the return code.
            joined = ret == 0;
            resolveRet(promise, ret);
        } catch (Exception e) {
            promise.reject("LOGIN_ERROR", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void startPreview(int viewTag, Promise promise) {
        // A missing or non-positive tag is rejected before the engine is touched.
        if (viewTag <= 0) {
            promise.reject("PARAM_ERROR", "viewTag is required");
            return;
        }

        // The engine is created here, before the block is queued, but a release may run before the
        // block executes, which is why the block checks for null again.
        setupEngine(true);
        UIManagerModule uiManager = reactContext.getNativeModule(UIManagerModule.class);
        if (uiManager == null) {
            promise.reject("UI_ERROR", "UIManagerModule is not available");
            return;
        }

        // React runs UI blocks after pending view operations on the UI thread, so the view for
        // viewTag can be resolved there.
        uiManager.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                synchronized (AlivcLivePusherModule.this) {
                try {
                    if (engine == null) {
                        promise.reject("PREVIEW_ERROR", "engine has been released");
                        return;
                    }
                    View view = nativeViewHierarchyManager.resolveView(viewTag);
                    if (!(view instanceof FrameLayout)) {
                        promise.reject("VIEW_ERROR", "viewTag is not a FrameLayout");
                        return;
                    }

                    FrameLayout container = (FrameLayout) view;
                    // Clears any earlier surface, so calling startPreview again leaves exactly one
                    // surface in the container.
                    container.removeAllViews();
                    previewSurface = engine.createRenderSurfaceView(reactContext);
                    // Both z-order flags are off so the surface does not draw over other window
                    // content.
                    previewSurface.setZOrderOnTop(false);
                    previewSurface.setZOrderMediaOverlay(false);
                    container.addView(previewSurface, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    ));

                    AliRtcEngine.AliRtcVideoCanvas canvas = new AliRtcEngine.AliRtcVideoCanvas();
                    canvas.view = previewSurface;
                    int ret = engine.setLocalViewConfig(canvas, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                    // startPreview is tried only when binding the camera canvas succeeded;
                    // otherwise the failing code is what gets resolved.
                    if (ret == 0) {
                        ret = engine.startPreview();
                    }
                    resolveRet(promise, ret);
                } catch (Exception e) {
                    promise.reject("PREVIEW_ERROR", e.getMessage(), e);
                }
                }
            }
        });
    }

    @ReactMethod
    public void attachRemoteView(ReadableMap params, Promise promise) {
        String userId = params.hasKey("userId") ? params.getString("userId") : null;
        // A missing viewTag becomes 0 and is rejected by the check below.
        int viewTag = params.hasKey("viewTag") ? params.getInt("viewTag") : 0;
        AliRtcEngine.AliRtcVideoTrack track = parseVideoTrack(params);
        if (TextUtils.isEmpty(userId) || viewTag <= 0) {
            promise.reject("PARAM_ERROR", "userId and viewTag are required");
            return;
        }

        // If this call creates the engine, local audio publishing starts off.
        setupEngine(false);
        UIManagerModule uiManager = reactContext.getNativeModule(UIManagerModule.class);
        if (uiManager == null) {
            promise.reject("UI_ERROR", "UIManagerModule is not available");
            return;
        }

        uiManager.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                synchronized (AlivcLivePusherModule.this) {
                try {
                    if (engine == null) {
                        promise.reject("REMOTE_VIEW_ERROR", "engine has been released");
                        return;
                    }
                    View view = nativeViewHierarchyManager.resolveView(viewTag);
                    if (!(view instanceof FrameLayout)) {
                        promise.reject("VIEW_ERROR", "viewTag is not a FrameLayout");
                        return;
                    }

                    FrameLayout container = (FrameLayout) view;
                    container.removeAllViews();
                    SurfaceView surfaceView = engine.createRenderSurfaceView(reactContext);
                    surfaceView.setZOrderOnTop(false);
                    surfaceView.setZOrderMediaOverlay(false);
                    container.addView(surfaceView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    ));

                    AliRtcEngine.AliRtcVideoCanvas canvas = new AliRtcEngine.AliRtcVideoCanvas();
                    canvas.view = surfaceView;
                    // Remote video uses fill render mode; the local preview keeps the engine's
                    // default.
                    canvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeFill;
                    int ret = engine.setRemoteViewConfig(canvas, userId, track);
                    resolveRet(promise, ret);
                } catch (Exception e) {
                    promise.reject("REMOTE_VIEW_ERROR", e.getMessage(), e);
                }
                }
            }
        });
    }

    @ReactMethod
    public void detachRemoteView(ReadableMap params, Promise promise) {
        String userId = params.hasKey("userId") ? params.getString("userId") : null;
        if (TextUtils.isEmpty(userId)) {
            promise.reject("PARAM_ERROR", "userId is required");
            return;
        }

        setupEngine(false);
        // A null canvas unbinds the user's track from its view, but the SurfaceView stays in its
        // container.
        resolveRet(promise, engine.setRemoteViewConfig(null, userId, parseVideoTrack(params)));
    }

    @ReactMethod
    public void setPublishAudio(boolean enabled, Promise promise) {
        // Turning audio off with no engine resolves success without creating one.
        if (!enabled && engine == null) {
            resolveRet(promise, 0);
            return;
        }

        // Enabling audio on a missing engine creates it with publishing already on; the next line
        // applies the flag to an existing engine as well.
        setupEngine(enabled);
        engine.publishLocalAudioStream(enabled);
        resolveRet(promise, 0);
    }

    @ReactMethod
    public void muteLocalMic(boolean muted, Promise promise) {
        // This method and the two after it create the engine if needed and resolve the engine's
        // return code.
        setupEngine(false);
        resolveRet(promise, engine.muteLocalMic(muted, AliRtcEngine.AliRtcMuteLocalAudioMode.AliRtcMuteOnlyMicAudioMode));
    }

    @ReactMethod
    public void setSpeakerphone(boolean enabled, Promise promise) {
        setupEngine(false);
        resolveRet(promise, engine.enableSpeakerphone(enabled));
    }

    @ReactMethod
    public void setRemoteAudioMuted(boolean muted, Promise promise) {
        setupEngine(false);
        resolveRet(promise, engine.muteAllRemoteAudioPlaying(muted));
    }

    @ReactMethod
    public void release(Promise promise) {
        // Both teardown steps return early when there is nothing to do, so calling release twice
        // is harmless.
        releaseEngine();
        stopBackgroundKeepAlive();
        promise.resolve(null);
    }

    @ReactMethod
    public void startBackgroundKeepAlive(ReadableMap params, Promise promise) {
        try {
            // Each start generates a new session ID, and the stop intent sends the same ID back to
            // the service.
            String sessionId = UUID.randomUUID().toString();
            Intent intent = new Intent(reactContext, LiveMeetingForegroundService.class);
            intent.putExtra("type", "start");
            intent.putExtra("keepAliveSessionId", sessionId);
            intent.putExtra("routeName", "AliyunLiveMeeting");
            intent.putExtra("meetingTitle", getString(params, "meetingTitle"));
            intent.putExtra("meetingId", getString(params, "meetingId"));
            intent.putExtra("channelMeetingId", getString(params, "channelMeetingId"));
            // From Android O onward, starting a service meant to run in the foreground goes
            // through startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(intent);
            } else {
                reactContext.startService(intent);
            }
            // Stored only after the start call did not throw, so a failed start leaves the later
            // stop as a no-op.
            keepAliveSessionId = sessionId;
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("KEEP_ALIVE_ERROR", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void stopBackgroundKeepAlive(Promise promise) {
        stopBackgroundKeepAlive();
        promise.resolve(null);
    }

    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(double count) {
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
        // Host destroy runs the same teardown as release, stopping the service before releasing
        // the engine.
        stopBackgroundKeepAlive();
        releaseEngine();
    }

    /**
     * canPublishAudio matters only when the engine is created here; for an existing engine the
     * flag is ignored, so login and setPublishAudio apply it themselves afterwards.
     */
    private void setupEngine(boolean canPublishAudio) {
        if (engine != null) {
            return;
        }

        engine = AliRtcEngine.getInstance(reactContext);
        engine.setRtcEngineEventListener(eventListener);
        engine.setRtcEngineNotify(notify);
        // The profile, role and audio mode are set at creation, before any join.
        engine.setChannelProfile(AliRtcEngine.AliRTCSdkChannelProfile.AliRTCSdkInteractiveLive);
        engine.setClientRole(AliRtcEngine.AliRTCSdkClientRole.AliRTCSdkInteractive);
        engine.setAudioProfile(AliRtcEngine.AliRtcAudioProfile.AliRtcEngineHighQualityMode, AliRtcEngine.AliRtcAudioScenario.AliRtcSceneMusicMode);
        engine.setCapturePipelineScaleMode(AliRtcEngine.AliRtcCapturePipelineScaleMode.AliRtcCapturePipelineScaleModePost);

        AliRtcEngine.AliRtcVideoEncoderConfiguration config = new AliRtcEngine.AliRtcVideoEncoderConfiguration();
        // The encoder settings are fixed at creation; changing them takes a release and a
        // re-create, because setupEngine returns early for a live engine.
        config.dimensions = new AliRtcEngine.AliRtcVideoDimensions(720, 1280);
        config.frameRate = 20;
        config.bitrate = 1200;
        config.keyFrameInterval = 2000;
        config.orientationMode = AliRtcEngine.AliRtcVideoEncoderOrientationMode.AliRtcVideoEncoderOrientationModeAdaptive;
        engine.setVideoEncoderConfiguration(config);

        engine.publishLocalAudioStream(canPublishAudio);
        // No method here turns local video publishing on, so startPreview only renders the camera
        // locally.
        engine.publishLocalVideoStream(false);
        // All remote audio and video are subscribed both as the default for later users and
        // immediately.
        engine.setDefaultSubscribeAllRemoteAudioStreams(true);
        engine.subscribeAllRemoteAudioStreams(true);
        engine.setDefaultSubscribeAllRemoteVideoStreams(true);
        engine.subscribeAllRemoteVideoStreams(true);
    }

    /**
     * Synchronized with the UI blocks above; the teardown order is stop preview, unbind the local
     * view, leave if joined, destroy, then clear the fields so the next setupEngine starts from
     * scratch.
     */
    private synchronized void releaseEngine() {
        if (engine == null) {
            return;
        }

        engine.stopPreview();
        engine.setLocalViewConfig(null, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        if (joined) {
            engine.leaveChannel();
        }
        engine.destroy();
        engine = null;
        previewSurface = null;
        joined = false;
    }

    /**
     * The ID is cleared before the intent is sent, so repeated calls send at most one stop; start
     * errors are swallowed, so release still resolves.
     */
    private void stopBackgroundKeepAlive() {
        String sessionId = keepAliveSessionId;
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }

        keepAliveSessionId = "";
        try {
            Intent intent = new Intent(reactContext, LiveMeetingForegroundService.class);
            intent.putExtra("type", "stop");
            intent.putExtra("keepAliveSessionId", sessionId);
            reactContext.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns "" for null params, a missing key or a null value, so the intent extras are never
     * null.
     */
    private String getString(ReadableMap params, String key) {
        return params != null && params.hasKey(key) && params.getString(key) != null
            ? params.getString(key)
            : "";
    }

    /**
     * Any non-zero code resolves rather than rejects: ret -1 gives {success: false, ret: -1}.
     */
    private void resolveRet(Promise promise, int ret) {
        WritableMap result = Arguments.createMap();
        result.putBoolean("success", ret == 0);
        result.putInt("ret", ret);
        promise.resolve(result);
    }

    /**
     * Only the exact string "screen" selects the screen track; a missing key or a value such as
     * "Screen" gives the camera.
     */
    private AliRtcEngine.AliRtcVideoTrack parseVideoTrack(ReadableMap params) {
        String track = params.hasKey("track") ? params.getString("track") : null;
        return "screen".equals(track)
            ? AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen
            : AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera;
    }

    /**
     * JS receives these through the device event emitter under eventName.
     */
    private void sendEvent(String eventName, WritableMap params) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }

    /**
     * Forwards the join outcome, renaming userIdAlias to userId in the payload.
     */
    private final AliRtcEngineEventListener eventListener = new AliRtcEngineEventListener() {
        @Override
        public void onJoinChannelResult(int result, String channelId, String userIdAlias, int elapseMs) {
            WritableMap payload = Arguments.createMap();
            payload.putInt("result", result);
            payload.putString("channelId", channelId);
            payload.putString("userId", userIdAlias);
            sendEvent("onJoinChannelResult", payload);
        }
    };

    /**
     * The event names differ from the callbacks: onRemoteTrackAvailableNotify is sent as
     * "onRemoteTrackAvailable", while the offline event keeps its Notify suffix. Enum values go
     * through String.valueOf, so a null track becomes "null".
     */
    private final AliRtcEngineNotify notify = new AliRtcEngineNotify() {
        @Override
        public void onRemoteTrackAvailableNotify(String userId, AliRtcEngine.AliRtcAudioTrack audioTrack, AliRtcEngine.AliRtcVideoTrack videoTrack) {
            WritableMap payload = Arguments.createMap();
            payload.putString("userId", userId);
            payload.putString("audioTrack", String.valueOf(audioTrack));
            payload.putString("videoTrack", String.valueOf(videoTrack));
            sendEvent("onRemoteTrackAvailable", payload);
        }

        @Override
        public void onRemoteUserOffLineNotify(String userId, AliRtcEngine.AliRtcUserOfflineReason reason) {
            WritableMap payload = Arguments.createMap();
            payload.putString("userId", userId);
            payload.putString("reason", String.valueOf(reason));
            sendEvent("onRemoteUserOffLineNotify", payload);
        }

        @Override
        public void onUserAudioMuted(String userId, boolean muted) {
            WritableMap payload = Arguments.createMap();
            payload.putString("userId", userId);
            payload.putBoolean("audioMuted", muted);
            sendEvent("onUserAudioMuted", payload);
        }

        @Override
        public void onBye(int code) {
            WritableMap payload = Arguments.createMap();
            payload.putInt("code", code);
            sendEvent("onBye", payload);
        }
    };
}
