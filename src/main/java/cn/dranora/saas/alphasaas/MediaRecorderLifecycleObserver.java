/*
 * Lifecycle observer that runs one callback when the observed lifecycle reaches ON_START and
 * another at ON_STOP, skipping either callback when it is null. MediaRecorderService registers it
 * on the process lifecycle to track whether the app is visible.
 */
package cn.dranora.saas.alphasaas;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class MediaRecorderLifecycleObserver implements LifecycleObserver {
    private final Runnable foregroundTask;
    private final Runnable backgroundTask;

    public MediaRecorderLifecycleObserver(Runnable foregroundTask, Runnable backgroundTask) {
        this.foregroundTask = foregroundTask;
        this.backgroundTask = backgroundTask;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        if (foregroundTask != null) {
            foregroundTask.run();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        if (backgroundTask != null) {
            backgroundTask.run();
        }
    }
}
