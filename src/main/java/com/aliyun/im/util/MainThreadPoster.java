package com.aliyun.im.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs SDK results and events on the main thread, always later, never inline.
 */
public final class MainThreadPoster {

    private static Handler handler;

    private MainThreadPoster() {
    }

    static synchronized void init(Looper mainLooper) {
        handler = new Handler(mainLooper);
    }

    public static void post(Runnable task) {
        handler.post(task);
    }
}
