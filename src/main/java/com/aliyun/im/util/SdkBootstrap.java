package com.aliyun.im.util;

import android.os.Looper;

/**
 * Process-wide setup of the SDK layer, run once before any engine is created.
 */
public final class SdkBootstrap {

    private SdkBootstrap() {
    }

    public static void init() {
        MainThreadPoster.init(Looper.getMainLooper());
    }
}
