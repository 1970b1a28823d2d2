/*
 * Stand-in for the native IM engine's interface (the vendor's closed engine): one connection to
 * the in-process IM service stand-in (ImService). It logs a user in and out, tells its
 * ImSdkListeners how the link goes, and hands out its group and message managers.
 */
package com.aliyun.im.interaction;

import android.text.TextUtils;

import com.aliyun.im.common.Error;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImInterface {
    private static final int EVENT_NETWORK_DOWN = 2;
    private static final int EVENT_NETWORK_UP = 3;

    private final List<ImSdkListener> sdkListeners = new CopyOnWriteArrayList<>();
    final ImGroupInterface groupManager = new ImGroupInterface(this);
    final ImMessageInterface messageManager = new ImMessageInterface(this);
    private volatile ImUser user;
    private boolean linkDown;

    public void addSdkListener(ImSdkListener listener) {
        if (!sdkListeners.contains(listener)) {
            sdkListeners.add(listener);
        }
    }

    public void removeSdkListener(ImSdkListener listener) {
        sdkListeners.remove(listener);
    }

    public ImGroupInterface getGroupManager() {
        return groupManager;
    }

    public ImMessageInterface getMessageManager() {
        return messageManager;
    }

    public String getCurrentUserId() {
        ImUser current = user;
        return current == null ? null : current.userId;
    }

    ImUser currentUser() {
        return user;
    }

    public boolean isLogin() {
        return user != null;
    }

    public boolean isLogout() {
        return user == null;
    }

    /**
     * Unlike the real SDK, which reaches its server and reports the connection later, this stub
     * calls the listeners' onConnecting and onConnectSuccess, or onConnectFailed, and then the
     * callback, all before login returns and under ImService.LOCK.
     */
    public void login(ImLoginReq req, ImSdkCallback callback) {
        synchronized (ImService.LOCK) {
            if (req == null || req.user == null || TextUtils.isEmpty(req.user.userId)) {
                callback.onFailure(new Error(ImService.ERR_PARAM, "userId is empty"));
                return;
            }
            if (user != null) {
                callback.onFailure(new Error(ImService.ERR_ALREADY_LOGIN, "already logged in as " + user.userId));
                return;
            }
            for (ImSdkListener listener : sdkListeners) {
                listener.onConnecting();
            }
            // Only a missing or empty token is refused here, whereas the real service checks the
            // token itself, so any non-empty token logs in with this stub.
            if (req.userAuth == null || TextUtils.isEmpty(req.userAuth.token)) {
                Error error = new Error(ImService.ERR_AUTH, "auth token is empty");
                for (ImSdkListener listener : sdkListeners) {
                    listener.onConnectFailed(error);
                }
                callback.onFailure(error);
                return;
            }
            user = new ImUser(req.user.userId, req.user.userExtension);
            linkDown = false;
            ImService.clients.add(this);
            for (ImSdkListener listener : sdkListeners) {
                listener.onConnectSuccess();
            }
            callback.onSuccess();
        }
    }

    public void logout(ImSdkCallback callback) {
        synchronized (ImService.LOCK) {
            if (user == null) {
                if (callback != null) {
                    callback.onFailure(new Error(ImService.ERR_NOT_LOGIN, "not logged in"));
                }
                return;
            }
            ImService.clients.remove(this);
            ImService.leaveAll(user);
            user = null;
            for (ImSdkListener listener : sdkListeners) {
                listener.onDisconnect(ImService.DISCONNECT_LOGOUT);
            }
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /** Network down drops the link of a logged-in connection; network up brings it back. */
    public void notifyAppEvent(int event) {
        synchronized (ImService.LOCK) {
            if (user == null) {
                return;
            }
            if (event == EVENT_NETWORK_DOWN && !linkDown) {
                linkDown = true;
                for (ImSdkListener listener : sdkListeners) {
                    listener.onDisconnect(ImService.DISCONNECT_NETWORK);
                }
            } else if (event == EVENT_NETWORK_UP && linkDown) {
                linkDown = false;
                for (ImSdkListener listener : sdkListeners) {
                    listener.onConnecting();
                    listener.onReconnectSuccess(ImService.groupsOf(user.userId));
                }
            }
        }
    }
}
