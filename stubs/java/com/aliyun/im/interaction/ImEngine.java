/*
 * Stand-in for the IM SDK's native engine (the vendor's closed C++ engine behind ImEngine): each
 * engine is one connection to the in-process IM service stand-in (ImService), reached through its
 * ImInterface.
 */
package com.aliyun.im.interaction;

import android.content.Context;
import android.text.TextUtils;

public class ImEngine {
    private final ImInterface imInterface = new ImInterface();
    private boolean inited;

    public static ImEngine createEngine() {
        return new ImEngine();
    }

    public static void destroyEngine(ImEngine engine) {
        engine.unInit();
    }

    public int init(Context context, ImSdkConfig config) {
        if (config == null || TextUtils.isEmpty(config.appId)) {
            return ImService.ERR_PARAM;
        }
        inited = true;
        return 0;
    }

    public boolean isInited() {
        return inited;
    }

    /** Ends the connection: a logged-in user is logged out first. */
    public void unInit() {
        if (imInterface.isLogin()) {
            imInterface.logout(null);
        }
        inited = false;
    }

    public ImInterface getInterface() {
        return imInterface;
    }
}
