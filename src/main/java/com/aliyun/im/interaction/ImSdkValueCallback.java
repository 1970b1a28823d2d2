package com.aliyun.im.interaction;

import com.aliyun.im.common.Error;

/**
 * Result of an SDK call that gives back a value.
 */
public interface ImSdkValueCallback<T> {
    void onSuccess(T value);

    void onFailure(Error error);
}
