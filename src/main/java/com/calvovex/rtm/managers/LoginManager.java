/*
 * Holds process-wide login state in one lazily created singleton; onLogout only clears the flag,
 * so getLastLogedUser still returns the previous user after logout.
 */
package com.calvovex.rtm.managers;

import com.calvovex.adapter.jnipack.jniclass.LoginUser;

/**
 * 进程内的登录状态与最后登录的用户
 */
public class LoginManager {
    private static volatile LoginManager instance;

    private volatile LoginUser lastLogedUser;
    private volatile boolean logined;

    /**
     * Double-checked locking on the volatile instance field lets each later call skip the lock,
     * while two first callers still create only one object.
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    public boolean checkLoginStatus() {
        return logined;
    }

    public LoginUser getLastLogedUser() {
        return lastLogedUser;
    }

    public void onLogin(LoginUser user) {
        // The user is written before the volatile flag, so a thread that reads logined as true and
        // then reads lastLogedUser sees this user.
        lastLogedUser = user;
        logined = true;
    }

    public void onLogout() {
        logined = false;
    }
}
