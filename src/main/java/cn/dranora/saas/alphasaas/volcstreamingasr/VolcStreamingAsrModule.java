/*
 * Exposes the recognition engine to React Native under the module name VolcStreamingAsr and
 * forwards the engine's events to JavaScript through the device event emitter. The init, start,
 * end, cancel and destroy methods each run the engine call on the UI thread, so calls from
 * JavaScript reach the engine one after another there. Each of them settles its promise with its
 * own error code. getVolume reads the cached level directly on the calling thread. init checks the
 * required options before touching the engine.
 */
package cn.dranora.saas.alphasaas.volcstreamingasr;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class VolcStreamingAsrModule extends ReactContextBaseJavaModule {
    private final VolcStreamingAsrEngine engine;

    public VolcStreamingAsrModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // One engine per module instance; its emitter passes each event name and map unchanged to
        // the JS device event emitter.
        engine = new VolcStreamingAsrEngine(reactContext, (eventName, params) ->
                reactContext.getJSModule(
                                DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params));
    }

    @Override
    public String getName() {
        return "VolcStreamingAsr";
    }

    // Required by RN NativeEventEmitter.
    @ReactMethod
    public void addListener(String eventName) {
    }

    /**
     * A no-op like addListener; events are emitted whether or not listeners are registered.
     */
    @ReactMethod
    public void removeListeners(double count) {
    }

    /**
     * A missing or empty appId, token or resourceId rejects with INIT_ERROR before the engine is
     * touched. uid defaults to "anonymous", while address and uri stay null so the engine applies
     * its own defaults. Engine failures reject with INIT_ERROR as well.
     */
    @ReactMethod
    public void init(ReadableMap options, Promise promise) {
        UiThreadUtil.runOnUiThread(() -> {
            try {
                String appId = options.getString("appId");
                String token = options.getString("token");
                String resourceId = options.getString("resourceId");
                if (appId == null || appId.isEmpty()) {
                    promise.reject("INIT_ERROR", "appId is required");
                    return;
                }
                if (token == null || token.isEmpty()) {
                    promise.reject("INIT_ERROR", "token is required");
                    return;
                }
                if (resourceId == null || resourceId.isEmpty()) {
                    promise.reject("INIT_ERROR", "resourceId is required");
                    return;
                }
                String uid = options.hasKey("uid") ? options.getString("uid") : "anonymous";
                String address = options.hasKey("address") ? options.getString("address") : null;
                String uri = options.hasKey("uri") ? options.getString("uri") : null;
                // -1 is passed through to the engine when the option is absent. The cast truncates
                // fractional milliseconds, e.g. 1500.9 becomes 1500.
                int maxDur = -1;
                if (options.hasKey("maxSpeechDurationMs")) {
                    maxDur = (int) options.getDouble("maxSpeechDurationMs");
                }
                engine.init(appId, token, resourceId, uid, address, uri, maxDur);
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("INIT_ERROR", e.getMessage(), e);
            }
        });
    }

    @ReactMethod
    public void start(String runId, Promise promise) {
        // SecurityException is caught first, so a missing recording permission maps to
        // PERMISSION_ERROR rather than START_ERROR.
        UiThreadUtil.runOnUiThread(() -> {
            try {
                engine.start(runId);
                promise.resolve(null);
            } catch (SecurityException e) {
                promise.reject("PERMISSION_ERROR", e.getMessage(), e);
            } catch (Exception e) {
                promise.reject("START_ERROR", e.getMessage(), e);
            }
        });
    }

    @ReactMethod
    public void end(Promise promise) {
        UiThreadUtil.runOnUiThread(() -> {
            try {
                engine.end();
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("END_ERROR", e.getMessage(), e);
            }
        });
    }

    @ReactMethod
    public void cancel(Promise promise) {
        UiThreadUtil.runOnUiThread(() -> {
            try {
                engine.cancel();
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("CANCEL_ERROR", e.getMessage(), e);
            }
        });
    }

    @ReactMethod
    public void destroy(Promise promise) {
        UiThreadUtil.runOnUiThread(() -> {
            try {
                engine.destroy();
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("DESTROY_ERROR", e.getMessage(), e);
            }
        });
    }

    /**
     * Does not hop to the UI thread. The engine stores the level atomically, and the promise
     * resolves to a value in 0..1 as a double.
     */
    @ReactMethod
    public void getVolume(Promise promise) {
        promise.resolve((double) engine.getVolume());
    }
}
