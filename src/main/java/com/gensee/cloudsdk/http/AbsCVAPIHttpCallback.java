/*
 * A base for HTTP callbacks whose response body carries an integer "status" and a "message".
 * Subclasses parse the body and call isNoErr. That call returns true only when status is 0;
 * otherwise it logs and forwards the code and message to the wrapped BasicCallback. Transport
 * failures arrive through onFail and take the same route with a fixed code. Reporting always goes
 * through onFailRet, which tolerates both a null request info and a null callback.
 */
package com.gensee.cloudsdk.http;

import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.util.GSLog;
import com.gensee.cloudsdk.util.GSONUtil;
import com.google.gson.JsonObject;

/**
 * 所有针对CVAPI的处理
 */
public abstract class AbsCVAPIHttpCallback implements IHttpCallback<String> {

    private static final String TAG = "AbsCVAPIHttpCallback";
    private static final int CVAPI_SUCCESS_CODE = 0;

    /**
     * This may be null. Every path that reports to it checks for null first.
     */
    private final BasicCallback callback;

    public AbsCVAPIHttpCallback(BasicCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFail(String msg, HttpReqInfo httpReqInfo) {
        // A request that fails before a usable body arrives is reported with this fixed code and
        // the transport's message.
        onFailRet(-263263263, msg, httpReqInfo);
    }

    /**
     * Logs the code and message, plus the URL, HTTP code and elapsed time when request info is
     * present. A null request info is logged as "", 0 and 0. After that, the result is handed to
     * the wrapped callback.
     */
    public void onFailRet(int errCode, String errMsg, HttpReqInfo httpReqInfo) {

        GSLog.e(TAG, "[onFailRet] code=" + errCode + ", msg=" + errMsg
                +", url=" + (httpReqInfo == null ? "" : httpReqInfo.getRequestUrl())
                +", httpCode=" + (httpReqInfo == null ? 0 : httpReqInfo.getHttpCode())
                +", cost=" + (httpReqInfo == null ? 0 : httpReqInfo.getCostMs()) + "ms");

        if (callback != null) {
            callback.onFail(errCode, errMsg);
        }
    }

    /**
     * When this returns false, the failure has already been reported to the callback. Callers
     * should simply stop and must not report it again.
     */
    public boolean isNoErr(JsonObject json, HttpReqInfo httpReqInfo) {

        if (json == null) {
            // A null parsed body is reported with a separate fixed code, distinct from the
            // transport failure code.
            onFailRet(-263263262, "error in sdk", httpReqInfo);
            return false;
        }

        int status = GSONUtil.getInt(json, "status");
        // Any status other than 0 is passed to the caller unchanged as the error code, along with
        // the server's "message".
        if (status != CVAPI_SUCCESS_CODE) {
            String message = GSONUtil.getString(json, "message");
            onFailRet(status, message, httpReqInfo);
            return false;
        }

        return true;
    }
}
