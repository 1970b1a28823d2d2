/*
 * Carries only the groupId for AliVCIMGroupInterface.cancelMuteAll.
 */
package com.aliyun.im.interaction;

public class ImCancelMuteAllReq {
    public String groupId;

    public ImCancelMuteAllReq(String groupId) {
        this.groupId = groupId;
    }
}
