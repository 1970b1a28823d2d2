package com.aliyun.im.interaction;

import com.aliyun.im.common.Error;

import java.util.ArrayList;

/**
 * Connection events of the engine.
 */
public interface ImSdkListener {
    void onConnectFailed(Error error);

    void onConnectSuccess();

    void onConnecting();

    void onDisconnect(int reason);

    void onLinkStateEvent(ImLinkStateEvent event);

    void onReconnectSuccess(ArrayList<ImGroupInfo> info);

    void onTokenExpired(ImTokenCallback callback);
}
