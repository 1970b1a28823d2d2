package com.aliyun.im.interaction;

import com.aliyun.im.common.Error;

/**
 * Handed to ImSdkListener.onTokenExpired: the app answers with a new token or an error.
 */
public interface ImTokenCallback {
    void onError(Error error);
}
