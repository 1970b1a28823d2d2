/*
 * Holds a group's mute state, as ImGroupListener.onMuteChange and ImGroupInfo report it. It has
 * the group id, the mute-all flag, the muted user ids and the exempt user ids. Getters return the
 * stored lists.
 */
package com.aliyun.im.interaction;

import java.util.ArrayList;

/**
 * A group's mute state: all muted, the muted users and the users exempt from it.
 */
public class ImGroupMuteStatus {
    private final String groupId;
    private final boolean muteAll;
    private final ArrayList<String> muteUserList;
    /**
     * The exempt list is kept apart from muteUserList, so a user may appear in either one.
     */
    private final ArrayList<String> whiteUserList;

    public ImGroupMuteStatus(String groupId, boolean muteAll, ArrayList<String> muteUserList, ArrayList<String> whiteUserList) {
        this.groupId = groupId;
        this.muteAll = muteAll;
        this.muteUserList = muteUserList;
        this.whiteUserList = whiteUserList;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * A boolean getter with a get prefix rather than is.
     */
    public boolean getMuteAll() {
        return muteAll;
    }

    public ArrayList<String> getMuteUserList() {
        return muteUserList;
    }

    public ArrayList<String> getWhiteUserList() {
        return whiteUserList;
    }

    @Override
    public String toString() {
        return "ImGroupMuteStatus{groupId=" + groupId + ", muteAll=" + muteAll + ", muteUserList=" + muteUserList
                + ", whiteUserList=" + whiteUserList + "}";
    }
}
