/*
 * Validates responses from an endpoint whose success flag is a "results" string rather than a
 * numeric status. It reuses the parent's failure logging and forwarding. Only isNoErr changes; the
 * null-body handling matches the parent's.
 */
package com.gensee.cloudsdk.http;

import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.util.GSONUtil;
import com.google.gson.JsonObject;

/**
 * 所有 定制平台 相关接口的回调处理
 */
public abstract class AbsIntercutHttpCallback extends AbsCVAPIHttpCallback {

    public AbsIntercutHttpCallback(BasicCallback callback) {
        super(callback);
    }

    @Override
    public boolean isNoErr(JsonObject json, HttpReqInfo httpReqInfo) {
        if (json == null) {
            onFailRet(-263263262, "error in sdk", httpReqInfo);
            return false;
        }

        // Putting the constant first makes a missing or null "results" count as failure rather
        // than throw.
        boolean success = "success".equals(GSONUtil.getString(json, "results"));
        if (!success) {
            String message = "failure";
            // Without an "errno" field, failure is reported as -1 with the message "failure". For
            // example, {"results":"fail","errno":5} is reported as code 5 with "failure(errno=5)".
            int status = -1;
            if (json.has("errno") && !json.get("errno").isJsonNull()) {
                status = GSONUtil.getInt(json, "errno");
                message += "(errno=" + status + ")";
            }
            onFailRet(status, message, httpReqInfo);
            return false;
        }

        return true;
    }
}
