package com.aliyun.im.util;

import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkValueCallback;

/**
 * Hands an SDK result to the caller's callback on the main thread. A null callback is skipped.
 */
public final class CallbackInvoker {

    private CallbackInvoker() {
    }

    public static void dispatch(ImSdkCallback callback) {
        if (callback != null) {
            MainThreadPoster.post(callback::onSuccess);
        }
    }

    public static void dispatch(ImSdkCallback callback, Error error) {
        if (callback != null) {
            MainThreadPoster.post(() -> callback.onFailure(error));
        }
    }

    public static <T> void dispatch(ImSdkValueCallback<T> callback, T value) {
        if (callback != null) {
            MainThreadPoster.post(() -> callback.onSuccess(value));
        }
    }

    public static void dispatch(ImSdkValueCallback<?> callback, Error error) {
        if (callback != null) {
            MainThreadPoster.post(() -> callback.onFailure(error));
        }
    }
}
