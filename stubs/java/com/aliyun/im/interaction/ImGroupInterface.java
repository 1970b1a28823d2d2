/*
 * Stand-in for the native IM engine's group manager (the vendor's closed engine): answers group
 * calls from the in-process IM service stand-in (ImService) and tells the ImGroupListeners of the
 * group's members about joins, leaves and mute changes. Calls the app does not make answer
 * ERR_NOT_SUPPORTED.
 */
package com.aliyun.im.interaction;

import com.aliyun.im.common.Error;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImGroupInterface {
    private final ImInterface client;
    private final List<ImGroupListener> listeners = new CopyOnWriteArrayList<>();

    ImGroupInterface(ImInterface client) {
        this.client = client;
    }

    public void addGroupListener(ImGroupListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeGroupListener(ImGroupListener listener) {
        listeners.remove(listener);
    }

    void memberChanged(ImGroupMemberChangeInfo change) {
        for (ImGroupListener listener : listeners) {
            listener.onMemberChange(change);
        }
    }

    /**
     * Unlike the real SDK, which answers only after a round trip to its server and calls back
     * later, this stub runs the callback before the call returns, on the caller's thread and while
     * ImService.LOCK is held. The same holds for joinGroup, leaveGroup, listGroupUser, muteAll and
     * cancelMuteAll, and any member listeners they notify are also called inside the call.
     */
    public void createGroup(ImCreateGroupReq req, ImSdkValueCallback<ImCreateGroupRsp> callback) {
        synchronized (ImService.LOCK) {
            if (!client.isLogin()) {
                callback.onFailure(new Error(ImService.ERR_NOT_LOGIN, "not logged in"));
            } else if (req.groupId == null || req.groupId.isEmpty()) {
                callback.onFailure(new Error(ImService.ERR_PARAM, "groupId is empty"));
            } else if (ImService.group(req.groupId) != null) {
                callback.onFailure(new Error(ImService.ERR_GROUP_EXISTS, "group " + req.groupId + " exists"));
            } else {
                ImService.createGroup(req.groupId, req.groupName, req.groupMeta, client.getCurrentUserId());
                callback.onSuccess(new ImCreateGroupRsp(req.groupId));
            }
        }
    }

    public void joinGroup(ImJoinGroupReq req, ImSdkValueCallback<ImJoinGroupRsp> callback) {
        synchronized (ImService.LOCK) {
            Error error = ImService.check(client, req.groupId);
            if (error != null) {
                callback.onFailure(error);
                return;
            }
            ImService.Group group = ImService.group(req.groupId);
            ImUser user = client.currentUser();
            group.pv++;
            if (!group.members.containsKey(user.userId)) {
                group.members.put(user.userId, user);
                ArrayList<ImUser> joined = new ArrayList<>();
                joined.add(user);
                ImGroupMemberChangeInfo change = new ImGroupMemberChangeInfo(group.groupId, group.members.size(),
                        group.pv, false, joined, new ArrayList<>());
                for (ImInterface member : group.memberClients()) {
                    member.groupManager.memberChanged(change);
                }
            }
            callback.onSuccess(new ImJoinGroupRsp(group.info()));
        }
    }

    public void leaveGroup(ImLeaveGroupReq req, ImSdkCallback callback) {
        synchronized (ImService.LOCK) {
            Error error = ImService.check(client, req.groupId);
            ImService.Group group = ImService.group(req.groupId);
            if (error == null && !group.members.containsKey(client.getCurrentUserId())) {
                error = new Error(ImService.ERR_NOT_IN_GROUP, "not in group " + req.groupId);
            }
            if (error != null) {
                callback.onFailure(error);
                return;
            }
            ImService.removeMember(group, client.currentUser());
            for (ImGroupListener listener : listeners) {
                listener.onExit(group.groupId, ImService.EXIT_LEFT);
            }
            callback.onSuccess();
        }
    }

    /** A page of members: the page token is the index of the page's first member in the asked order. */
    public void listGroupUser(ImListGroupUserReq req, ImSdkValueCallback<ImListGroupUserRsp> callback) {
        synchronized (ImService.LOCK) {
            Error error = ImService.check(client, req.groupId);
            if (error == null && req.pageSize <= 0) {
                error = new Error(ImService.ERR_PARAM, "pageSize must be positive");
            }
            if (error != null) {
                callback.onFailure(error);
                return;
            }
            ArrayList<ImUser> members = new ArrayList<>(ImService.group(req.groupId).members.values());
            if (req.sortType == ImSortType.DESC) {
                java.util.Collections.reverse(members);
            }
            int from = (int) Math.min(Math.max(req.nextPageToken, 0), members.size());
            int to = Math.min(from + req.pageSize, members.size());
            ImListGroupUserRsp rsp = new ImListGroupUserRsp();
            rsp.groupId = req.groupId;
            rsp.userList = new ArrayList<>(members.subList(from, to));
            rsp.nextPageToken = to;
            rsp.hasMore = to < members.size();
            callback.onSuccess(rsp);
        }
    }

    public void muteAll(ImMuteAllReq req, ImSdkCallback callback) {
        setMuteAll(req.groupId, true, callback);
    }

    public void cancelMuteAll(ImCancelMuteAllReq req, ImSdkCallback callback) {
        setMuteAll(req.groupId, false, callback);
    }

    private void setMuteAll(String groupId, boolean muteAll, ImSdkCallback callback) {
        synchronized (ImService.LOCK) {
            Error error = ImService.check(client, groupId);
            if (error != null) {
                callback.onFailure(error);
                return;
            }
            ImService.Group group = ImService.group(groupId);
            group.muteAll = muteAll;
            ImGroupMuteStatus status = group.muteStatus();
            for (ImInterface member : group.memberClients()) {
                for (ImGroupListener listener : member.groupManager.listeners) {
                    listener.onMuteChange(groupId, status);
                }
            }
            callback.onSuccess();
        }
    }

    public void cancelMuteUser(ImCancelMuteUserReq req, ImSdkCallback callback) {
        callback.onFailure(notSupported());
    }

    public void closeGroup(ImCloseGroupReq req, ImSdkCallback callback) {
        callback.onFailure(notSupported());
    }

    public void listMuteUsers(ImListMuteUsersReq req, ImSdkValueCallback<ImListMuteUsersRsp> callback) {
        callback.onFailure(notSupported());
    }

    public void listRecentGroupUser(ImListRecentGroupUserReq req, ImSdkValueCallback<ImListRecentGroupUserRsp> callback) {
        callback.onFailure(notSupported());
    }

    public void modifyGroup(ImModifyGroupReq req, ImSdkCallback callback) {
        callback.onFailure(notSupported());
    }

    public void muteUser(ImMuteUserReq req, ImSdkCallback callback) {
        callback.onFailure(notSupported());
    }

    public void queryGroup(ImQueryGroupReq req, ImSdkValueCallback<ImQueryGroupRsp> callback) {
        callback.onFailure(notSupported());
    }

    static Error notSupported() {
        return new Error(ImService.ERR_NOT_SUPPORTED, "not supported by the engine stand-in");
    }
}
