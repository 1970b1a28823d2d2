package com.aliyun.im.interaction;

import com.aliyun.im.common.Error;

/**
 * Result of an SDK call that gives back no value.
 */
public interface ImSdkCallback {
    void onFailure(Error error);

    void onSuccess();
}
