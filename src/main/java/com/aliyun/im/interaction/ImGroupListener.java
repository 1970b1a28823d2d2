/*
 * Group event callbacks. The four-argument onMemberChange has an empty default, so an implementer
 * needs to override only the ImGroupMemberChangeInfo form.
 */
package com.aliyun.im.interaction;

import java.util.ArrayList;

/**
 * Group events of the engine.
 */
public interface ImGroupListener {
    void onExit(String groupId, int reason);

    void onInfoChange(String groupId, ImGroupInfoStatus status);

    void onMemberChange(ImGroupMemberChangeInfo info);

    default void onMemberChange(String groupId, int changeType, ArrayList<ImUser> added, ArrayList<ImUser> removed) {
    }

    void onMuteChange(String groupId, ImGroupMuteStatus status);
}
