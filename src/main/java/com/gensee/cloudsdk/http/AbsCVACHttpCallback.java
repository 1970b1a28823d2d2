/*
 * Turns raw string replies from CVAC endpoints into BasicCallback results. Each factory returns an
 * anonymous subclass whose onSuccess parses the body into a BaseCCResponse envelope with
 * parseCVACResult, checks it with isNoErr, and calls onOk only when that check passes. A parse
 * failure or a nonzero status goes to onFailRet instead. onOk and onFailRet are inherited from
 * AbsHttpCallback, which the constructor passes the wrapped BasicCallback to.
 */
package com.gensee.cloudsdk.http;

import com.gensee.cloudsdk.http.bean.BaseCCResponse;
import com.gensee.cloudsdk.http.bean.BaseResponse;
import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.util.GSLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 所有 CVAC 接口的回调处理：回复体为 BaseCCResponse，status 0 为成功
 */
public abstract class AbsCVACHttpCallback<R> extends AbsHttpCallback<R> {

    private static final String TAG = "AbsCVACHttpCallback";
    /**
     * Compared with BaseCCResponse.getCode, which returns the envelope's status field from the
     * JSON body, not the HTTP status.
     */
    private static final int CVAC_SUCCESS_CODE = 0;

    public AbsCVACHttpCallback(BasicCallback<R> callback) {
        super(callback);
    }

    /**
     * Returns null when the body is not a JSON envelope; isNoErr then reports it.
     */
    public static <T> BaseCCResponse<T> parseCVACResult(String json, Type dataType) {
        try {
            // Builds the type BaseCCResponse<dataType> at runtime, so Gson fills data with the
            // requested type instead of a generic map.
            Type type = TypeToken.getParameterized(BaseCCResponse.class, dataType).getType();
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            GSLog.e(TAG, "parseCVACResult " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns true only for a parsed envelope whose code is 0. Every other outcome reports the
     * failure once through onFailRet and returns false, so callers must not call onOk after a
     * false result.
     */
    public boolean isNoErr(BaseResponse baseResponse, HttpReqInfo httpReqInfo) {
        if (baseResponse == null) {
            // A null envelope means parsing failed; it is reported with the fixed SDK error code
            // and message.
            onFailRet(-263263262, "error in sdk", httpReqInfo);
            return false;
        }
        if (baseResponse.getCode() != CVAC_SUCCESS_CODE) {
            // The server's own status and message pass through unchanged; for example, status 401
            // reaches the caller as errCode 401.
            onFailRet(baseResponse.getCode(), baseResponse.getMsg(), httpReqInfo);
            return false;
        }
        return true;
    }

    /**
     * Returns a callback that delivers the envelope's data parsed as dataType. A successful reply
     * with no data field delivers null to onOk.
     */
    public static <T> IHttpCallback<String> objCallback(BasicCallback<T> callback, final Type dataType) {
        return new AbsCVACHttpCallback<T>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo httpReqInfo) {
                BaseCCResponse<T> baseResponse = parseCVACResult(respJson, dataType);
                if (isNoErr(baseResponse, httpReqInfo)) {
                    onOk(baseResponse.getData());
                }
            }
        };
    }

    public static IHttpCallback<String> booleanCallback(BasicCallback<Boolean> callback) {
        return new AbsCVACHttpCallback<Boolean>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo httpReqInfo) {
                // Data is parsed as Object only to complete the envelope type; a status of 0
                // becomes true and the payload is ignored.
                if (isNoErr(parseCVACResult(respJson, Object.class), httpReqInfo)) {
                    onOk(true);
                }
            }
        };
    }

    /**
     * Hands the data as text: a JSON string as its value, anything else as its JSON.
     */
    public static <T> IHttpCallback<String> stringCallback(BasicCallback<String> callback) {
        // Data is read as a JsonElement, so a reply of any JSON shape can be turned into text.
        return new AbsCVACHttpCallback<String>(callback) {
            @Override
            public void onSuccess(String respJson, HttpReqInfo httpReqInfo) {
                BaseCCResponse<JsonElement> baseResponse = parseCVACResult(respJson, JsonElement.class);
                if (isNoErr(baseResponse, httpReqInfo)) {
                    JsonElement data = baseResponse.getData();
                    // A missing data field yields a Java null and an explicit JSON null yields
                    // JsonNull; both are delivered as null.
                    if (data == null || data.isJsonNull()) {
                        onOk(null);
                    } else if (data.isJsonPrimitive()) {
                        // getAsString unwraps primitives: data "abc" gives abc, 42 gives 42 and
                        // true gives true.
                        onOk(data.getAsString());
                    } else {
                        // Objects and arrays are serialized back to JSON, so data {"a":1} is
                        // delivered as the text {"a":1}.
                        onOk(data.toString());
                    }
                }
            }
        };
    }
}
