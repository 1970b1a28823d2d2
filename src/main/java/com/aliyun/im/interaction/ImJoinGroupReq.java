/*
 * Carries only the groupId for AliVCIMGroupInterface.joinGroup.
 */
package com.aliyun.im.interaction;

public class ImJoinGroupReq {
    public String groupId;

    public ImJoinGroupReq(String groupId) {
        this.groupId = groupId;
    }
}
