/*
 * Listener for user-list joins, leaves and silence changes, each identified by strings.
 */
package com.gensee.cloudsdk.callback;

public interface GSUserListEvent {

    void onUserJoin(String RoleType);

    void onUserLeave(String user);

    void onUserSilence(String user, boolean isRemove);
}
