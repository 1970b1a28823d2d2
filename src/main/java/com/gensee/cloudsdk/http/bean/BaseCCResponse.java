package com.gensee.cloudsdk.http.bean;

/**
 * CVAC reply envelope: {"status":0,"message":"...","data":...}. The status and message stand in
 * for the YunBo code and msg.
 */
public class BaseCCResponse<T> extends BaseResponse<T> {
    private int status;
    private String message;

    @Override
    public int getCode() {
        return status;
    }

    @Override
    public String getMsg() {
        return message;
    }
}
