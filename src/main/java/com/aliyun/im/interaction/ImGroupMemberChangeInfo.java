/*
 * Payload of ImGroupListener.onMemberChange. It holds the group id, the member count and pv as
 * longs, the big-group flag, and the lists of users who joined and left. Getters return these
 * lists themselves.
 */
package com.aliyun.im.interaction;

import java.util.ArrayList;

/**
 * Users who joined or left a group, with the group's counts after the change.
 */
public class ImGroupMemberChangeInfo {
    private final String groupId;
    /**
     * Declared long, while ImGroupStatistics keeps its counts as int.
     */
    private final long memberCount;
    private final long pv;
    private final boolean bigGroup;
    /**
     * Either list may be null; toString then prints "null" for it.
     */
    private final ArrayList<ImUser> joinUsers;
    private final ArrayList<ImUser> leaveUsers;

    public ImGroupMemberChangeInfo(String groupId, long memberCount, long pv, boolean bigGroup,
                                   ArrayList<ImUser> joinUsers, ArrayList<ImUser> leaveUsers) {
        this.groupId = groupId;
        this.memberCount = memberCount;
        this.pv = pv;
        this.bigGroup = bigGroup;
        this.joinUsers = joinUsers;
        this.leaveUsers = leaveUsers;
    }

    public String getGroupId() {
        return groupId;
    }

    public long getMemberCount() {
        return memberCount;
    }

    /**
     * Named getPV in upper case, unlike ImGroupStatistics.getPv.
     */
    public long getPV() {
        return pv;
    }

    public boolean isBigGroup() {
        return bigGroup;
    }

    public ArrayList<ImUser> getJoinUsers() {
        return joinUsers;
    }

    public ArrayList<ImUser> getLeaveUsers() {
        return leaveUsers;
    }

    @Override
    public String toString() {
        return "ImGroupMemberChangeInfo{groupId=" + groupId + ", memberCount=" + memberCount + ", pv=" + pv
                + ", isBigGroup=" + bigGroup + ", joinUsers=" + joinUsers + ", leaveUsers=" + leaveUsers + "}";
    }
}
