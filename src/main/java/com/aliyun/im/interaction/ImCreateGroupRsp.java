/*
 * Result of createGroup, carrying the id of the group.
 */
package com.aliyun.im.interaction;

public class ImCreateGroupRsp {
    public String groupId;

    public ImCreateGroupRsp(String groupId) {
        this.groupId = groupId;
    }
}
