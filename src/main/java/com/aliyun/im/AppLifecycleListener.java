/*
 * Registered both as activity lifecycle callbacks and as component callbacks. It keeps a counter
 * of activities between onActivityStarted and onActivityStopped. Only the moves from 0 to 1 and
 * from 1 to 0 reach the dispatcher, and only once setDispatcher has set one.
 */
package com.aliyun.im;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Counts started activities and reports the app going to the foreground (event 0) and to the
 * background (event 1) to the dispatcher.
 */
class AppLifecycleListener implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {

    private static final int EVENT_FOREGROUND = 0;
    private static final int EVENT_BACKGROUND = 1;

    private CallbackDispatcher dispatcher;
    /**
     * Not synchronized; Android delivers activity lifecycle callbacks on the main thread.
     */
    private int startedActivities;

    /**
     * Changes that happen while no dispatcher is set still move the count but are not reported.
     */
    void setDispatcher(CallbackDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value: the first start (0 to 1) sends foreground,
        // and a second start (1 to 2) sends nothing.
        if (startedActivities++ == 0 && dispatcher != null) {
            dispatcher.notifyAppEvent(EVENT_FOREGROUND);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Activities started before registration are not counted, so the count never goes below 0.
        if (startedActivities > 0 && --startedActivities == 0 && dispatcher != null) {
            // For example, with two started activities, the first stop (2 to 1) is silent and the
            // second stop (1 to 0) sends background.
            dispatcher.notifyAppEvent(EVENT_BACKGROUND);
        }
    }

    /**
     * The remaining callbacks are empty, because only start and stop change the count.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
