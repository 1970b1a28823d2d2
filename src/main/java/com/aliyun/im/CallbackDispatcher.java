package com.aliyun.im;

/**
 * What AppLifecycleListener reports the app's foreground and background changes to.
 */
public interface CallbackDispatcher extends AppEventListener {
}
