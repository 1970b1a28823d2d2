/*
 * Snapshot of a group, as carried by ImJoinGroupRsp. It holds the group's id, name, meta text,
 * creation time, creator, admin ids, statistics and mute status. Fields are final, but the getters
 * return the stored list and objects themselves, so a caller that edits the admins list changes
 * this snapshot too.
 */
package com.aliyun.im.interaction;

import java.util.ArrayList;

/**
 * A group as the service describes it.
 */
public class ImGroupInfo {
    private final String groupId;
    private final String groupName;
    private final String groupMeta;
    private final long createTime;
    private final String creator;
    /**
     * A null admins list is kept as is and prints as "null" in toString.
     */
    private final ArrayList<String> admins;
    private final ImGroupStatistics statistics;
    private final ImGroupMuteStatus muteStatus;
    /**
     * Read through isBigGroup, and labelled isBigGroup in toString.
     */
    private final boolean bigGroup;

    public ImGroupInfo(String groupId, String groupName, String groupMeta, long createTime, String creator,
                       ArrayList<String> admins, ImGroupStatistics statistics, ImGroupMuteStatus muteStatus, boolean bigGroup) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupMeta = groupMeta;
        this.createTime = createTime;
        this.creator = creator;
        this.admins = admins;
        this.statistics = statistics;
        this.muteStatus = muteStatus;
        this.bigGroup = bigGroup;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupMeta() {
        return groupMeta;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getCreator() {
        return creator;
    }

    public ArrayList<String> getAdmins() {
        return admins;
    }

    public ImGroupStatistics getStatistics() {
        return statistics;
    }

    public ImGroupMuteStatus getMuteStatus() {
        return muteStatus;
    }

    public boolean isBigGroup() {
        return bigGroup;
    }

    /**
     * Nests the toString of ImGroupStatistics and ImGroupMuteStatus, so one call prints the whole
     * tree, e.g. "statistics=ImGroupStatistics{pv=…}".
     */
    @Override
    public String toString() {
        return "ImGroupInfo{groupId=" + groupId + ", groupName=" + groupName + ", groupMeta=" + groupMeta
                + ", createTime=" + createTime + ", creator=" + creator + ", admins=" + admins
                + ", statistics=" + statistics + ", muteStatus=" + muteStatus + ", isBigGroup=" + bigGroup + "}";
    }
}
