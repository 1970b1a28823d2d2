/*
 * Carries only the groupId for AliVCIMGroupInterface.leaveGroup.
 */
package com.aliyun.im.interaction;

public class ImLeaveGroupReq {
    public String groupId;

    public ImLeaveGroupReq(String groupId) {
        this.groupId = groupId;
    }
}
