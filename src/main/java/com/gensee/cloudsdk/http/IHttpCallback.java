package com.gensee.cloudsdk.http;

/**
 * Transport callback of IHttpClient: T is the body type (String, File or byte[]).
 */
public interface IHttpCallback<T> {

    void onSuccess(T t, HttpReqInfo httpReqInfo);

    void onFail(String errorMsg, HttpReqInfo httpReqInfo);
}
