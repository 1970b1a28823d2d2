/*
 * A result callback that adds a typed onSuccess to the inherited onFail.
 */
package com.gensee.cloudsdk.http.callback;

public interface BasicCallback<T> extends BaseFailCallback {

    void onSuccess(T t);
}
