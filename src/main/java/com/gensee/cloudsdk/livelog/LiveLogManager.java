/*
 * Process-wide holder that feeds LogTracker its identity. initAppInfo sends the package name,
 * version name and SDK version, then the webcast id, if an ILiveLogSDKInfo was registered before
 * the call.
 */
package com.gensee.cloudsdk.livelog;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.gensee.cloudsdk.SDKConfig;
import com.gensee.cloudsdk.util.GSLog;
import com.calvovex.logtracker.LogTracker;

/**
 * Hands the app and room identity to LogTracker, which batches and uploads the log entries.
 */
public class LiveLogManager {
    private static final String TAG = "LiveLogManager";
    /**
     * Volatile so the double-checked getInstance never hands another thread a partly built
     * instance.
     */
    private static volatile LiveLogManager instance;

    private ILiveLogSDKInfo iLiveLogSDKInfo;

    public static LiveLogManager getInstance() {
        if (instance == null) {
            synchronized (LiveLogManager.class) {
                if (instance == null) {
                    instance = new LiveLogManager();
                }
            }
        }
        return instance;
    }

    public void setiLiveLogSDKInfo(ILiveLogSDKInfo iLiveLogSDKInfo) {
        this.iLiveLogSDKInfo = iLiveLogSDKInfo;
    }

    /**
     * 日志附带的应用名、应用版本和 SDK 版本，以及当前直播间
     */
    public void initAppInfo(Context context) {
        String appName = context.getPackageName();
        // Stays empty when the lookup throws or versionName is null; the other fields are still
        // sent.
        String appVersion = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(appName, 0);
            if (info.versionName != null) {
                appVersion = info.versionName;
            }
        } catch (Exception e) {
            GSLog.w(TAG, "initAppInfo " + e.getMessage());
        }
        LogTracker.INSTANCE.setAppInfo(appName, appVersion, SDKConfig.getVersion());
        // If no info source is registered yet, no webcast id is sent until initAppInfo runs again.
        if (iLiveLogSDKInfo != null) {
            LiveLogSDKInfo sdkInfo = iLiveLogSDKInfo.liveLogSDKInfo();
            LogTracker.INSTANCE.setWebcastId(sdkInfo.getWebcastId());
        }
    }
}
