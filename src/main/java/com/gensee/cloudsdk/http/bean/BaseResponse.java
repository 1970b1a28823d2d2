/*
 * Generic reply envelope filled by Gson. Subclasses can override getCode and getMsg, as
 * BaseCCResponse does, so both callback families check replies through the same getters.
 */
package com.gensee.cloudsdk.http.bean;

/**
 * YunBo reply envelope: {"code":200,"msg":"...","data":...}.
 */
public class BaseResponse<T> {
    private int code;
    private String msg;
    public T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
