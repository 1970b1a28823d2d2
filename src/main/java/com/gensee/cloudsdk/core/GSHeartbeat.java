/*
 * Runs a process-wide heartbeat: a lazily created singleton schedules GSHttpManager.doHeartbeat on
 * a single-thread executor, once at once and then 10 seconds after each run ends. Starting cancels
 * any earlier schedule and posts creation of the new executor to the main thread. A generation
 * counter, read and written under the instance lock, lets a later start or stop void a start whose
 * posted work has not yet run.
 */
package com.gensee.cloudsdk.core;

import android.os.Handler;
import android.os.Looper;

import com.gensee.cloudsdk.http.GSHttpManager;
import com.gensee.cloudsdk.util.GSLog;

import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GSHeartbeat {

    private final String TAG = getClass().getSimpleName();

    private static final long DELAY = 10;

    private ScheduledFuture future;

    private ScheduledExecutorService executor;

    /**
     * Bumped by every start and stop; a posted start goes ahead only if the value it captured is
     * still current.
     */
    private int generation;

    private static GSHeartbeat instance;

    public static GSHeartbeat getInstance() {
        if (instance == null) {
            instance = new GSHeartbeat();
        }
        return instance;
    }

    private GSHeartbeat() {
    }

    public synchronized void startHeartbeat() {
        if (this.future != null) {
            this.future.cancel(true);
        }
        shutdownExecutor();
        final int gen = ++generation;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (GSHeartbeat.this) {
                    // Example: start captures gen 1, then stop raises generation to 2 before this
                    // runs, so 1 != 2 and no executor is created.
                    if (gen != generation) {
                        return;
                    }
                    GSLog.i(TAG, "startHeartbeat");

                    ScheduledExecutorService singleExec = new ScheduledThreadPoolExecutor(1);
                    GSHeartbeat.this.executor = singleExec;
                    GSHeartbeat.this.future = singleExec.scheduleWithFixedDelay(new HBTask(), 0, DELAY, TimeUnit.SECONDS); // 立即开始
                    GSLog.i(TAG, "startHeartbeat schedule future = " + GSHeartbeat.this.future.hashCode());
                }
            }
        });
    }

    public synchronized void stopHeartbeat() {
        generation++;
        if (this.future != null) {
            this.future.cancel(true);
        }
        shutdownExecutor();
    }

    private void shutdownExecutor() {
        if (this.executor != null) {
            // shutdownNow also tries to interrupt a heartbeat in progress, matching cancel(true)
            // above.
            this.executor.shutdownNow();
            this.executor = null;
        }
    }

    private static class HBTask extends TimerTask {

        @Override
        public void run() {
            GSHttpManager.getInstance().doHeartbeat();
        }
    }
}
