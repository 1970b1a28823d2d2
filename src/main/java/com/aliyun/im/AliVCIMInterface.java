/*
 * Entry point of the IM SDK as the app sees it: init takes a Context and an ImSdkConfig and
 * returns an int. login and logout report through ImSdkCallback. The group, message and attachment
 * managers come from their getters. isInited, isLogin and isLogout query the current state.
 */
package com.aliyun.im;

import android.content.Context;

import com.aliyun.im.interaction.ImLoginReq;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkConfig;
import com.aliyun.im.interaction.ImSdkListener;

/**
 * The IM SDK's entry point as the app sees it (AliVCIMEngine.instance()).
 */
public interface AliVCIMInterface {
    IAliVCIMAttachmentManager GetAttachmentManager();

    void addSdkListener(ImSdkListener listener);

    String getCurrentUserId();

    AliVCIMGroupInterface getGroupManager();

    AliVCIMMessageInterface getMessageManager();

    int init(Context context, ImSdkConfig imConfig);

    boolean isInited();

    boolean isLogin();

    boolean isLogout();

    void login(ImLoginReq loginReq, ImSdkCallback callback);

    void logout(ImSdkCallback callback);

    void notifyAppEvent(int event);

    void removeSdkListener(ImSdkListener listener);

    int unInit();
}
