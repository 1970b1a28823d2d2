package com.aliyun.im.interaction;

/**
 * Login request: the user and its credentials.
 */
public class ImLoginReq {
    public ImUser user = new ImUser();
    public ImAuth userAuth;
}
