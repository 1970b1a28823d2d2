/*
 * Result of joinGroup, wrapping the joined group's ImGroupInfo; toString nests that info's
 * toString.
 */
package com.aliyun.im.interaction;

public class ImJoinGroupRsp {
    private final ImGroupInfo groupInfo;

    public ImJoinGroupRsp(ImGroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public ImGroupInfo getGroupInfo() {
        return groupInfo;
    }

    @Override
    public String toString() {
        return "ImJoinGroupRsp{groupInfo=" + groupInfo + "}";
    }
}
