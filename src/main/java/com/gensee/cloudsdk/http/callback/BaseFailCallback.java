/*
 * The failure half of BasicCallback: one method taking an error code and a reason.
 */
package com.gensee.cloudsdk.http.callback;

public interface BaseFailCallback {

    void onFail(int errCode, String reason);
}
