/*
 * Carries only the groupId for AliVCIMGroupInterface.muteAll.
 */
package com.aliyun.im.interaction;

public class ImMuteAllReq {
    public String groupId;

    public ImMuteAllReq(String groupId) {
        this.groupId = groupId;
    }
}
