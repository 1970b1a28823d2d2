package com.gensee.cloudsdk.util;

import com.gensee.cloudsdk.http.callback.BaseFailCallback;

/**
 * Failure reporting shared by the modules: every failure is logged with the interface name, and
 * the callback, when given, gets the code and message.
 */
public class GSCallbackUtil {
    private static final String TAG = "GSCallbackUtil";

    public static void onFail(BaseFailCallback callback, int code, String msg, String interfaceName) {
        GSLog.e(TAG, "[" + interfaceName + "] code=" + code + ", msg=" + msg);
        if (callback != null) {
            callback.onFail(code, msg);
        }
    }

    /**
     * 仅主控可调用
     */
    public static boolean checkMainControll(boolean isMainControll, BaseFailCallback callback, String interfaceName) {
        if (!isMainControll) {
            onFail(callback, -263263241, "没有主控权限", interfaceName);
        }
        return isMainControll;
    }

    /**
     * 观众不可调用
     */
    public static boolean checkRoleNotAudience(boolean isAudience, BaseFailCallback callback, String interfaceName) {
        if (isAudience) {
            onFail(callback, -263263242, "观众无此权限", interfaceName);
        }
        return !isAudience;
    }
}
