/*
 * Turns raw string replies from YunBo endpoints into BasicCallback results, using the BaseResponse
 * envelope in which code 200 means success. Each factory returns an anonymous subclass whose
 * onSuccess parses the body, checks it with isNoErr, and calls onOk only when that check passes. A
 * parse failure or any other code goes to onFailRet.
 */
package com.gensee.cloudsdk.http;

import com.gensee.cloudsdk.http.bean.BaseResponse;
import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.util.GSLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 所有云播（YunBo）接口的回调处理：回复体为 BaseResponse，code 200 为成功
 */
public abstract class AbsYBHttpCallback<R> extends AbsHttpCallback<R> {

    private static final String TAG = "AbsYBHttpCallback";
    /**
     * Compared with the code field of the JSON envelope, not with the HTTP status.
     */
    private static final int YUNBO_SUCCESS_CODE = 200;

    public AbsYBHttpCallback(BasicCallback<R> callback) {
        super(callback);
    }

    /**
     * Returns null when the body is not a JSON envelope; isNoErr then reports it.
     */
    public static <T> BaseResponse<T> parseYunBoResult(String json, Class<T> dataClass) {
        // Wraps the class in a one-element array, so both overloads share the same parsing path.
        return parseYunBoResult(json, new Type[]{dataClass});
    }

    public static BaseResponse parseYunBoResult(String json, Type[] dataTypes) {
        try {
            // Parameterizes BaseResponse with the given types so Gson builds data as that type;
            // any exception is logged and yields null.
            Type type = TypeToken.getParameterized(BaseResponse.class, dataTypes).getType();
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            GSLog.e(TAG, "parseYunBoResult " + e.getMessage());
            return null;
        }
    }

    /**
     * True only for a parsed envelope with code 200. Every other outcome is reported once through
     * onFailRet and returns false, and callers then skip onOk.
     */
    public boolean isNoErr(BaseResponse baseResponse, HttpReqInfo httpReqInfo) {
        if (baseResponse == null) {
            onFailRet(-263263262, "error in sdk", httpReqInfo);
            return false;
        }
        if (baseResponse.getCode() != YUNBO_SUCCESS_CODE) {
            onFailRet(baseResponse.getCode(), baseResponse.getMsg(), httpReqInfo);
            return false;
        }
        return true;
    }

    /**
     * Hands the reply's data, parsed as the given type, to the callback.
     */
    public static <T> IHttpCallback<String> objCallback(BasicCallback<T> callback, final Type dataType) {
        return new AbsYBHttpCallback<T>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo httpReqInfo) {
                // The raw BaseResponse is used because the data type is known only at runtime.
                BaseResponse baseResponse = parseYunBoResult(respJson, new Type[]{dataType});
                if (isNoErr(baseResponse, httpReqInfo)) {
                    // dataType must describe T: the cast is unchecked, so whatever Gson built is
                    // passed on as it is.
                    onOk((T) baseResponse.getData());
                }
            }
        };
    }

    /**
     * Code 200 is reported as true; the data is not read.
     */
    public static IHttpCallback<String> ccpCallbackForBoolean(BasicCallback<Boolean> callback) {
        return new AbsYBHttpCallback<Boolean>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo httpReqInfo) {
                // Object.class lets data of any shape parse; only the code decides the outcome.
                if (isNoErr(parseYunBoResult(respJson, Object.class), httpReqInfo)) {
                    onOk(true);
                }
            }
        };
    }
}
