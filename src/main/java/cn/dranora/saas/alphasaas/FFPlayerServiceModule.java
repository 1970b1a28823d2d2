/*
 * Bridges JavaScript calls to FFplayerService in two ways. Playback and download commands are sent
 * as start intents tagged with a type extra, and any promise resolves right after sending. Calls
 * that need an answer go through withService. That method runs them against the bound service, or
 * queues them with their promise until the connection arrives. The service reference, the isBound,
 * binding and invalidated flags, and the queue are all guarded by the module's monitor. Every
 * connection-loss callback rejects queued promises and rebinds, unless invalidate has already run.
 */
package cn.dranora.saas.alphasaas;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FFPlayerServiceModule extends ReactContextBaseJavaModule implements ServiceConnection {
    private final ReactApplicationContext context;
    private FFplayerService ffplayerService;
    private boolean isBound = false;
    private boolean binding = false;
    /**
     * Once invalidate sets this, no further bind is attempted and binding losses no longer trigger
     * a rebind.
     */
    private boolean invalidated = false;
    /**
     * Holds actions waiting for the connection. It is drained on connect and rejected on loss or
     * invalidation.
     */
    private final List<PendingServiceAction> pendingServiceActions = new ArrayList<>();

    public FFPlayerServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        // Registers this context in the static provider before the first bind.
        FFplayerReactContextProvider.initialize(reactContext);
        // 在模块初始化时就尝试绑定服务
        bindServiceIfNeeded();
    }

    @Override
    public String getName() {
        return "FFPlayer";
    }

    @Override
    public Map<String, Object> getConstants() {
        HashMap<String, Object> constants = new HashMap<>();
        constants.put("API_BASE_URL", NativeAppEnv.apiBaseURL(context));
        return constants;
    }

    private Intent serviceIntent(String type) {
        Intent intent = new Intent(context, FFplayerService.class);
        intent.putExtra("type", type);
        return intent;
    }

    private void startCommand(Intent intent, boolean foreground) {
        if (foreground) {
            // Only download passes true. Android requires a service started this way to call
            // startForeground soon after.
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
        // Binding after each command keeps answer-returning calls ready. It does nothing when a
        // bind is already made or in progress.
        bindServiceIfNeeded();
    }

    private synchronized boolean bindServiceIfNeeded() {
        if (invalidated) return false;
        if (isBound || binding) return true;
        Intent intent = new Intent(context, FFplayerService.class);
        try {
            // binding stays true until a connection callback clears it. A false return or an
            // exception leaves it false, so the next call tries again.
            binding = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            binding = false;
        }
        return binding;
    }

    private void withService(Promise promise, Runnable action) {
        PendingServiceAction pending = new PendingServiceAction(promise, action);
        synchronized (this) {
            // When connected, the action runs at once on the calling thread while the monitor is
            // held.
            if (isBound && ffplayerService != null) {
                action.run();
                return;
            }
            pendingServiceActions.add(pending);
            // If binding cannot start, the entry just queued is taken back out and its promise
            // rejected with SERVICE_BIND_FAILED.
            if (!bindServiceIfNeeded()) {
                pendingServiceActions.remove(pending);
                promise.reject("SERVICE_BIND_FAILED", "Unable to bind the audio service.");
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Only a LocalBinder yields a usable service. Anything else is treated as a lost binding,
        // which rejects the queue and rebinds.
        if (!(service instanceof FFplayerService.LocalBinder)) {
            handleBindingLoss("SERVICE_BIND_FAILED", "Audio service returned an invalid binder.");
            return;
        }
        List<PendingServiceAction> actions;
        FFplayerService connected;
        synchronized (this) {
            connected = ((FFplayerService.LocalBinder) service).getService();
            ffplayerService = connected;
            isBound = true;
            binding = false;
            // The queue is copied and cleared under the lock, then run outside it, so a slow
            // action does not block other callers.
            actions = new ArrayList<>(pendingServiceActions);
            pendingServiceActions.clear();
        }
        // Pending download state is pushed before the queued actions run.
        connected.emitPendingDownloadEvent();
        for (PendingServiceAction action : actions) {
            try {
                // Actions read the ffplayerService field when they run, not the connected local. A
                // RuntimeException rejects only that action's promise, and the rest still run.
                action.action.run();
            } catch (RuntimeException e) {
                action.promise.reject("SERVICE_ACTION_FAILED", safeMessage(e));
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        handleBindingLoss("SERVICE_DISCONNECTED", "Audio service disconnected.");
    }

    @Override
    public void onNullBinding(ComponentName name) {
        handleBindingLoss("SERVICE_NULL_BINDING", "Audio service returned no binder.");
    }

    @Override
    public void onBindingDied(ComponentName name) {
        handleBindingLoss("SERVICE_BINDING_DIED", "Audio service binding died.");
    }

    private void handleBindingLoss(String code, String message) {
        List<PendingServiceAction> actions;
        boolean shouldRebind;
        synchronized (this) {
            ffplayerService = null;
            isBound = false;
            binding = false;
            actions = new ArrayList<>(pendingServiceActions);
            pendingServiceActions.clear();
            // Read under the same lock that invalidate uses, so the rebind decision is consistent
            // with the flag.
            shouldRebind = !invalidated;
        }
        for (PendingServiceAction action : actions) {
            action.promise.reject(code, message);
        }
        if (shouldRebind) {
            try {
                // Unbinding first drops the old registration; IllegalArgumentException is ignored
                // when it is no longer registered. A new bind then starts, which can deliver
                // onServiceConnected again.
                context.unbindService(this);
            } catch (IllegalArgumentException ignored) {
            }
            bindServiceIfNeeded();
        }
    }

    private static String safeMessage(RuntimeException e) {
        String message = e.getMessage();
        return message == null || message.isEmpty() ? "Audio service action failed." : message;
    }

    @ReactMethod
    public void initPlay(String path, String contentId, String activationId, String title, String type, Promise promise){
        Intent i = serviceIntent("initPlay");
        i.putExtra("currentContentId", contentId);
        i.putExtra("currentActivationId", activationId);
        i.putExtra("currentPageUrl", path);
        i.putExtra("currentTitle", title);
        i.putExtra("currentPlayType", type);
        startCommand(i, false);
        // Resolves once the intent is handed to the system, not when the service has processed it.
        promise.resolve(null);
    }

    @ReactMethod
    public void playAudio() {
        startCommand(serviceIntent("playAudio"), false);
    }

    @ReactMethod
    public void pauseAudio() {
        startCommand(serviceIntent("pauseAudio"), false);
    }

    @ReactMethod
    public void seekTo(int time){
        Intent i = serviceIntent("seekTo");
        i.putExtra("time", time);
        startCommand(i, false);
    }

    @ReactMethod
    public void closeAudio(Promise promise) {
        startCommand(serviceIntent("closeAudio"), false);
        promise.resolve(null);
    }

    @ReactMethod
    public void leaveAudioPage(Promise promise) {
        startCommand(serviceIntent("leaveAudioPage"), false);
        promise.resolve(null);
    }

    @ReactMethod
    public void setRate(float speed) {
        Intent i = serviceIntent("setRate");
        i.putExtra("speed", speed);
        startCommand(i, false);
    }

    @ReactMethod
    public void download(String path, String outPath) {
        Intent i = serviceIntent("download");
        i.putExtra("path", path);
        i.putExtra("outPath", outPath);
        startCommand(i, true);
    }

    @ReactMethod
    public void getAudioInfo(Promise promise) {
        // The lambda reads ffplayerService when it runs, either immediately or after the
        // connection arrives.
        withService(promise, () -> promise.resolve(ffplayerService.getAudioInfo()));
    }

    @ReactMethod
    public void consumePendingDownloadEvent(String expectedOutputPath, Promise promise) {
        withService(promise, () -> {
            // The event string map is copied into an Object map and converted for the bridge. A
            // null event resolves the promise with null.
            HashMap<String, String> event = ffplayerService.consumePendingDownloadEvent(expectedOutputPath);
            if (event == null) {
                promise.resolve(null);
            } else {
                HashMap<String, Object> payload = new HashMap<>();
                payload.putAll(event);
                promise.resolve(Arguments.makeNativeMap(payload));
            }
        });
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Required by the event-emitter contract used by React Native.
    }

    @ReactMethod
    public void removeListeners(double count) {
        // Required by the event-emitter contract used by React Native.
    }

    @Override
    public void invalidate() {
        List<PendingServiceAction> actions;
        synchronized (this) {
            // Set first, under the lock, so any later bindServiceIfNeeded returns false and loss
            // callbacks stop rebinding.
            invalidated = true;
            actions = new ArrayList<>(pendingServiceActions);
            pendingServiceActions.clear();
            // Unbinds only if a bind was made or is in flight. IllegalArgumentException for an
            // unregistered connection is ignored.
            if (isBound || binding) {
                try {
                    context.unbindService(this);
                } catch (IllegalArgumentException ignored) {
                }
            }
            ffplayerService = null;
            isBound = false;
            binding = false;
        }
        for (PendingServiceAction action : actions) {
            // Promises are rejected after leaving the lock.
            action.promise.reject("SERVICE_INVALIDATED", "Audio service module was invalidated.");
        }
        super.invalidate();
    }

    /**
     * Pairs a queued action with the promise to reject if the action never runs or throws.
     */
    private static final class PendingServiceAction {
        final Promise promise;
        final Runnable action;

        PendingServiceAction(Promise promise, Runnable action) {
            this.promise = promise;
            this.action = action;
        }
    }
}
