/*
 * A generic base for string-body HTTP callbacks that deliver a typed result R to a BasicCallback.
 * Failures are logged and forwarded with an error code, and successes go out through onOk.
 * Subclasses implement onSuccess, turn the body into R and call onOk. The srcStrCallback factory
 * builds one that passes the raw body straight through.
 */
package com.gensee.cloudsdk.http;

import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.util.GSLog;

public abstract class AbsHttpCallback<R> implements IHttpCallback<String> {

    private static final String TAG = "AbsHttpCallback";

    private final BasicCallback<R> callback;

    public AbsHttpCallback(BasicCallback<R> callback) {
        this.callback = callback;
    }

    @Override
    public void onFail(String msg, HttpReqInfo httpReqInfo) {
        // Transport failures use the same fixed error code as AbsCVAPIHttpCallback.
        onFailRet(-263263263, msg, httpReqInfo);
        
    }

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
     * This is package-private, so only subclasses and code in this package can deliver a success.
     * A null callback makes it a no-op.
     */
    void onOk(R result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    /**
     * Wraps a String callback so that it receives the unparsed response body on success. Failures
     * go through onFailRet like those of any other subclass.
     */
    public static IHttpCallback<String> srcStrCallback(BasicCallback<String> callback) {
        return new AbsHttpCallback<String>(callback) {
            @Override
            public void onSuccess(String s, HttpReqInfo httpReqInfo) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }
        };
    }
}
