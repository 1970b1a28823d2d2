/*
 * Tracks whether the device has a connected network by listening for connectivity broadcasts, and
 * reports each change to a registered AppEventListener as an integer event. register stores the
 * application context and the callback in weak references, registers this receiver on the
 * application context and caches the ConnectivityManager; unregister undoes this. onReceive acts
 * only on connectivity-change intents. updateNetworkState compares the active network's connected
 * state with the stored flag and notifies only when it changes. Registration state and the
 * callback reference are guarded by lock.
 */
package com.aliyun.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.lang.ref.WeakReference;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Last known state, starting at false. A first broadcast reporting no network therefore sends
     * no event, while one reporting a connection sends event 3.
     */
    private boolean connected = false;
    private ConnectivityManager connectivityManager;
    private WeakReference<Context> appContextRef;
    /**
     * A weak reference, so this receiver does not keep the listener alive. Once the listener is
     * collected, events are dropped silently.
     */
    private WeakReference<AppEventListener> callbackRef;
    private boolean registered = false;
    private final Object lock = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast goes to the tracking helper before any checks, so even a null intent
        // reaches it.
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
        if (intent == null) {
            Log.e("ImSDK", "receive broadcast intent == null");
            return;
        }
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            updateNetworkState(context);
        }
    }

    private void updateNetworkState(Context context) {

        // The manager is normally set by register; this lookup covers a broadcast that arrives
        // before that has happened.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connectivityManager == null) {
            Log.e("ImSDK", "network changed, connectivityManager is null");
            return;
        }
        NetworkInfo activeNetInfo = null;
        // An exception from the query is printed and leaves activeNetInfo null, so a failed query
        // counts as disconnected.
        try {
            activeNetInfo = connectivityManager.getActiveNetworkInfo();
        }catch (Exception e) {
            e.printStackTrace();
        }
        boolean networkConnected = false;
        if(activeNetInfo != null) {
            networkConnected = activeNetInfo.isConnected();
            Log.i("ImSDK", "networkConnected: " + networkConnected + ", current network: " + activeNetInfo);
        }else {
            Log.e("ImSDK", "no network connection found");
        }
        if (connected != networkConnected) {
            connected = networkConnected;
            // event 3 when the network came up, 2 when it went down
            notifyNetworkEvent(networkConnected ? 3 : 2);
        }
    }

    private void notifyNetworkEvent(int eventType) {
        synchronized(lock) {
            if(!registered) {
                return;
            }
            if(callbackRef == null) {
                return;
            }
            AppEventListener callback = callbackRef.get();
            if(callback == null) {
                return;
            }

            callback.notifyAppEvent(eventType);
        }
    }

    public void unregister() {
        synchronized (lock) {
            if(!registered) {
                return;
            }
            // The receiver was registered on the application context, so it is unregistered there.
            // If that context has been collected, only the local state is reset.
            Context context = appContextRef.get();
            if(context != null) {
                context.unregisterReceiver(this);
            }
            registered = false;
            callbackRef = null;
        }
    }
    public void register(Context context, AppEventListener callback) {
        if (context == null || callback == null) {
            return;
        }
        synchronized (lock) {
            // A second register call while already registered is ignored, so the first callback
            // stays in place.
            if(registered) {
                return;
            }
            appContextRef = new WeakReference<>(context.getApplicationContext());
            callbackRef = new WeakReference<AppEventListener>(callback);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered on the application context rather than the given one, which matches the
            // context kept in appContextRef for unregister.
            context.getApplicationContext().registerReceiver(this, intentFilter);
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            registered = true;
        }
    }
}
