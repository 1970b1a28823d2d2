package com.aliyun.im;

/**
 * Receives app events (foreground, background, network down and up) for the engine.
 */
public interface AppEventListener {
    void notifyAppEvent(int event);
}
