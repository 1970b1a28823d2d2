/*
 * Stand-in for the vendor's IM service that the native IM engine talks to: the users logged in to
 * it in this process (one ImInterface each), the groups with their members in join order, mute
 * state and messages, kept in memory. Groups are made by createGroup, or exist from the start when
 * named in the system property aliyun.im.groups (comma-separated ids, as the app's server would
 * have created them).
 */
package com.aliyun.im.interaction;

import com.aliyun.im.common.Error;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class ImService {
    static final int ERR_PARAM = 4001;
    static final int ERR_NOT_LOGIN = 4002;
    static final int ERR_ALREADY_LOGIN = 4003;
    static final int ERR_AUTH = 4004;
    static final int ERR_GROUP_NOT_EXIST = 4005;
    static final int ERR_GROUP_EXISTS = 4006;
    static final int ERR_NOT_IN_GROUP = 4007;
    static final int ERR_MUTED = 4008;
    static final int ERR_NOT_SUPPORTED = 4099;

    /** onDisconnect reasons and the onExit reason of a member who left. */
    static final int DISCONNECT_LOGOUT = 1;
    static final int DISCONNECT_NETWORK = 2;
    static final int EXIT_LEFT = 1;

    static final Object LOCK = new Object();
    static final List<ImInterface> clients = new CopyOnWriteArrayList<>();
    private static final Map<String, Group> groups = new HashMap<>();

    static final class Group {
        final String groupId;
        final String groupName;
        final String groupMeta;
        final String creator;
        final long createTime = System.currentTimeMillis();
        final LinkedHashMap<String, ImUser> members = new LinkedHashMap<>();
        final List<ImMessage> messages = new ArrayList<>();
        final HashMap<String, Long> msgAmount = new HashMap<>();
        boolean muteAll;
        int pv;

        Group(String groupId, String groupName, String groupMeta, String creator) {
            this.groupId = groupId;
            this.groupName = groupName;
            this.groupMeta = groupMeta;
            this.creator = creator;
        }

        ImGroupMuteStatus muteStatus() {
            return new ImGroupMuteStatus(groupId, muteAll, new ArrayList<>(), new ArrayList<>());
        }

        ImGroupInfo info() {
            ImGroupStatistics statistics = new ImGroupStatistics(pv, members.size(), new HashMap<>(msgAmount));
            return new ImGroupInfo(groupId, groupName, groupMeta, createTime, creator, new ArrayList<>(),
                    statistics, muteStatus(), false);
        }

        /** The connections of this group's members, in join order. */
        List<ImInterface> memberClients() {
            List<ImInterface> result = new ArrayList<>();
            for (String userId : members.keySet()) {
                for (ImInterface client : clients) {
                    if (userId.equals(client.getCurrentUserId())) {
                        result.add(client);
                    }
                }
            }
            return result;
        }
    }

    private ImService() {
    }

    static Group group(String groupId) {
        Group group = groups.get(groupId);
        if (group == null && groupId != null) {
            for (String seeded : System.getProperty("aliyun.im.groups", "").split(",")) {
                if (seeded.trim().equals(groupId)) {
                    group = new Group(groupId, groupId, "", "");
                    groups.put(groupId, group);
                }
            }
        }
        return group;
    }

    static Group createGroup(String groupId, String groupName, String groupMeta, String creator) {
        Group group = new Group(groupId, groupName, groupMeta, creator);
        groups.put(groupId, group);
        return group;
    }

    /** The error a group call of this connection gets before it reaches the group, or null. */
    static Error check(ImInterface client, String groupId) {
        if (!client.isLogin()) {
            return new Error(ERR_NOT_LOGIN, "not logged in");
        }
        if (groupId == null || groupId.isEmpty()) {
            return new Error(ERR_PARAM, "groupId is empty");
        }
        if (group(groupId) == null) {
            return new Error(ERR_GROUP_NOT_EXIST, "group " + groupId + " does not exist");
        }
        return null;
    }

    /** Removes the user from the group and tells the members left. */
    static void removeMember(Group group, ImUser user) {
        group.members.remove(user.userId);
        ArrayList<ImUser> left = new ArrayList<>();
        left.add(user);
        ImGroupMemberChangeInfo change = new ImGroupMemberChangeInfo(group.groupId, group.members.size(), group.pv,
                false, new ArrayList<>(), left);
        for (ImInterface member : group.memberClients()) {
            member.groupManager.memberChanged(change);
        }
    }

    /** Takes the user out of every group it is in, when its connection logs out. */
    static void leaveAll(ImUser user) {
        for (Group group : groups.values()) {
            if (group.members.containsKey(user.userId)) {
                removeMember(group, user);
            }
        }
    }

    /** The groups the user is in. */
    static ArrayList<ImGroupInfo> groupsOf(String userId) {
        ArrayList<ImGroupInfo> result = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.members.containsKey(userId)) {
                result.add(group.info());
            }
        }
        return result;
    }
}
