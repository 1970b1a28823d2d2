/*
 * Payload of ImGroupListener.onInfoChange: the group id, the new meta text and the admin list.
 * getAdminList returns the stored list itself.
 */
package com.aliyun.im.interaction;

import java.util.ArrayList;

/**
 * A change of a group's meta or admins.
 */
public class ImGroupInfoStatus {
    private final String groupId;
    private final String groupMeta;
    private final ArrayList<String> adminList;

    public ImGroupInfoStatus(String groupId, String groupMeta, ArrayList<String> adminList) {
        this.groupId = groupId;
        this.groupMeta = groupMeta;
        this.adminList = adminList;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupMeta() {
        return groupMeta;
    }

    public ArrayList<String> getAdminList() {
        return adminList;
    }

    @Override
    public String toString() {
        // The admin list prints through ArrayList's own format, e.g. [a, b].
        return "ImGroupInfoStatus{groupId=" + groupId + ", groupMeta=" + groupMeta + ", adminList=" + adminList + "}";
    }
}
