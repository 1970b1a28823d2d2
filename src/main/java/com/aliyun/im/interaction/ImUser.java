package com.aliyun.im.interaction;

/**
 * A user of the IM service.
 */
public class ImUser {
    public String userId;
    public String userExtension;

    public ImUser() {
    }

    public ImUser(String userId, String userExtension) {
        this.userId = userId;
        this.userExtension = userExtension;
    }

    @Override
    public String toString() {
        return "ImUser{userId=" + userId + ", userExtension=" + userExtension + "}";
    }
}
