package com.gensee.cloudsdk.operation;

/**
 * Role-specific part of a join: GSManagerOperation (anchor, assistant, guest) or
 * GSAudienceOperation.
 */
public interface IAMOperation {

    /**
     * CC（RTM）登录成功
     */
    void ccLoginSuccess();

    /**
     * web 登录成功
     */
    void onLoginSuccess();

    void syncLiveStatus();

    void release();
}
