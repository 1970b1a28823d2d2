/*
 * Carries out group operations by forwarding to engine.getGroupManager() on the ImInterface it was
 * built with. Each request method passes the caller's request unchanged and hands the engine an
 * anonymous callback that routes success, with or without a value, and failure through
 * CallbackInvoker.dispatch. Group listeners are kept in a ListenerWrapperMap keyed by the caller's
 * listener, so add and remove use the same wrapper object, and each wrapper reposts events to the
 * main thread through MainThreadPoster. No method here checks for a missing engine: AliVCIMEngine
 * hands out this object only while its engine exists and discards it on unInit.
 */
package com.aliyun.im;

import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImCancelMuteAllReq;
import com.aliyun.im.interaction.ImCancelMuteUserReq;
import com.aliyun.im.interaction.ImCloseGroupReq;
import com.aliyun.im.interaction.ImCreateGroupReq;
import com.aliyun.im.interaction.ImCreateGroupRsp;
import com.aliyun.im.interaction.ImGroupInfoStatus;
import com.aliyun.im.interaction.ImGroupListener;
import com.aliyun.im.interaction.ImGroupMemberChangeInfo;
import com.aliyun.im.interaction.ImGroupMuteStatus;
import com.aliyun.im.interaction.ImInterface;
import com.aliyun.im.interaction.ImJoinGroupReq;
import com.aliyun.im.interaction.ImJoinGroupRsp;
import com.aliyun.im.interaction.ImLeaveGroupReq;
import com.aliyun.im.interaction.ImListGroupUserReq;
import com.aliyun.im.interaction.ImListGroupUserRsp;
import com.aliyun.im.interaction.ImListMuteUsersReq;
import com.aliyun.im.interaction.ImListMuteUsersRsp;
import com.aliyun.im.interaction.ImListRecentGroupUserReq;
import com.aliyun.im.interaction.ImListRecentGroupUserRsp;
import com.aliyun.im.interaction.ImModifyGroupReq;
import com.aliyun.im.interaction.ImMuteAllReq;
import com.aliyun.im.interaction.ImMuteUserReq;
import com.aliyun.im.interaction.ImQueryGroupReq;
import com.aliyun.im.interaction.ImQueryGroupRsp;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkValueCallback;
import com.aliyun.im.interaction.ImUser;
import com.aliyun.im.util.CallbackInvoker;
import com.aliyun.im.util.MainThreadPoster;

import java.util.ArrayList;

/**
 * Package-private; in this code it is created only by AliVCIMEngine.getGroupManager.
 */
class GroupInterfaceImpl implements AliVCIMGroupInterface {

    /**
     * Interface of the engine that was current when this object was built; a later init gets a new
     * GroupInterfaceImpl instead of reusing this one.
     */
    private ImInterface engine;
    /**
     * Kept per instance, so the listener bookkeeping is lost together with this object when
     * AliVCIMEngine drops it on unInit.
     */
    private final ListenerWrapperMap<ImGroupListener, GroupListenerWrapper> listenerWrappers;

    GroupInterfaceImpl(ImInterface engine) {
        this.engine = engine;
        this.listenerWrappers = new ListenerWrapperMap<>(listener -> new GroupListenerWrapper(listener));
    }

    @Override
    public void addGroupListener(ImGroupListener listener) {
        if (listener == null) {
            return;
        }
        // Adding the same listener twice returns the same wrapper, and that wrapper is what the
        // engine receives.
        GroupListenerWrapper wrapper = listenerWrappers.getOrCreate(listener);
        engine.getGroupManager().addGroupListener(wrapper);
    }

    @Override
    public void cancelMuteAll(ImCancelMuteAllReq req, ImSdkCallback callback) {
        // Every void request below follows this shape: the engine gets a fresh callback whose
        // onSuccess and onFailure forward to the caller's callback through
        // CallbackInvoker.dispatch, which the engine's completion thread does not call directly.
        engine.getGroupManager().cancelMuteAll(req, new ImSdkCallback() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess() {
                CallbackInvoker.dispatch(callback);
            }
        });
    }

    @Override
    public void cancelMuteUser(ImCancelMuteUserReq req, ImSdkCallback callback) {
        engine.getGroupManager().cancelMuteUser(req, new ImSdkCallback() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess() {
                CallbackInvoker.dispatch(callback);
            }
        });
    }

    @Override
    public void closeGroup(ImCloseGroupReq req, ImSdkCallback callback) {
        engine.getGroupManager().closeGroup(req, new ImSdkCallback() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess() {
                CallbackInvoker.dispatch(callback);
            }
        });
    }

    @Override
    public void createGroup(ImCreateGroupReq req, ImSdkValueCallback<ImCreateGroupRsp> callback) {
        // Value requests follow the same shape, with the response object from onSuccess passed on
        // unchanged.
        engine.getGroupManager().createGroup(req, new ImSdkValueCallback<ImCreateGroupRsp>() {
            @Override
            public void onSuccess(ImCreateGroupRsp value) {
                CallbackInvoker.dispatch(callback, value);
            }

            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }
        });
    }

    @Override
    public void joinGroup(ImJoinGroupReq req, ImSdkValueCallback<ImJoinGroupRsp> callback) {
        // The join response from the engine reaches the caller as it is; no field is read or
        // changed here.
        engine.getGroupManager().joinGroup(req, new ImSdkValueCallback<ImJoinGroupRsp>() {
            @Override
            public void onSuccess(ImJoinGroupRsp value) {
                CallbackInvoker.dispatch(callback, value);
            }

            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }
        });
    }

    @Override
    public void leaveGroup(ImLeaveGroupReq req, ImSdkCallback callback) {
        // The caller learns only success or an Error; no value is returned for leaving.
        engine.getGroupManager().leaveGroup(req, new ImSdkCallback() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess() {
                CallbackInvoker.dispatch(callback);
            }
        });
    }

    @Override
    public void listGroupUser(ImListGroupUserReq req, ImSdkValueCallback<ImListGroupUserRsp> callback) {
        // List requests hand back the engine's response object; any paging or filtering is decided
        // by the request and the engine, not here.
        engine.getGroupManager().listGroupUser(req, new ImSdkValueCallback<ImListGroupUserRsp>() {
            @Override
            public void onSuccess(ImListGroupUserRsp value) {
                CallbackInvoker.dispatch(callback, value);
            }

            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }
        });
    }

    @Override
    public void listMuteUsers(ImListMuteUsersReq req, ImSdkValueCallback<ImListMuteUsersRsp> callback) {
        // Same value-callback forwarding as listGroupUser, for the muted-user list.
        engine.getGroupManager().listMuteUsers(req, new ImSdkValueCallback<ImListMuteUsersRsp>() {
            @Override
            public void onSuccess(ImListMuteUsersRsp value) {
                CallbackInvoker.dispatch(callback, value);
            }

            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }
        });
    }

    @Override
    public void listRecentGroupUser(ImListRecentGroupUserReq req, ImSdkValueCallback<ImListRecentGroupUserRsp> callback) {
        // Same value-callback forwarding, for the recent-user list.
        engine.getGroupManager().listRecentGroupUser(req, new ImSdkValueCallback<ImListRecentGroupUserRsp>() {
            @Override
            public void onSuccess(ImListRecentGroupUserRsp value) {
                CallbackInvoker.dispatch(callback, value);
            }

            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }
        });
    }

    @Override
    public void modifyGroup(ImModifyGroupReq req, ImSdkCallback callback) {
        // Group changes made here are reported to listeners through the engine's own events,
        // separately from this callback.
        engine.getGroupManager().modifyGroup(req, new ImSdkCallback() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess() {
                CallbackInvoker.dispatch(callback);
            }
        });
    }

    @Override
    public void muteAll(ImMuteAllReq req, ImSdkCallback callback) {
        // Group-wide mute uses the void callback shape; cancelMuteAll above reverses it.
        engine.getGroupManager().muteAll(req, new ImSdkCallback() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess() {
                CallbackInvoker.dispatch(callback);
            }
        });
    }

    @Override
    public void muteUser(ImMuteUserReq req, ImSdkCallback callback) {
        // Per-user mute uses the void callback shape; cancelMuteUser above reverses it.
        engine.getGroupManager().muteUser(req, new ImSdkCallback() {
            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }

            @Override
            public void onSuccess() {
                CallbackInvoker.dispatch(callback);
            }
        });
    }

    @Override
    public void queryGroup(ImQueryGroupReq req, ImSdkValueCallback<ImQueryGroupRsp> callback) {
        // The query result reaches the caller unchanged through the value callback.
        engine.getGroupManager().queryGroup(req, new ImSdkValueCallback<ImQueryGroupRsp>() {
            @Override
            public void onSuccess(ImQueryGroupRsp value) {
                CallbackInvoker.dispatch(callback, value);
            }

            @Override
            public void onFailure(Error error) {
                CallbackInvoker.dispatch(callback, error);
            }
        });
    }

    @Override
    public void removeGroupListener(ImGroupListener listener) {
        if (listener == null) {
            return;
        }
        // Removing the entry first means a second remove of the same listener finds nothing and
        // returns early.
        GroupListenerWrapper wrapper = listenerWrappers.remove(listener);
        if (wrapper == null) {
            return;
        }
        // The engine receives the exact wrapper object that addGroupListener registered.
        engine.getGroupManager().removeGroupListener(wrapper);
    }

    /**
     * Moves group events onto the main thread; the listener is checked before posting and again
     * when the posted task runs.
     */
    class GroupListenerWrapper implements ImGroupListener {

        private ImGroupListener listener;

        public GroupListenerWrapper(ImGroupListener listener) {
            this.listener = listener;
        }

        @Override
        public void onExit(String groupId, int reason) {
            if (this.listener != null) {
                // groupId and reason are captured by the lambda and delivered unchanged when the
                // main thread runs it.
                MainThreadPoster.post(() -> {
                    if (this.listener != null) {
                        this.listener.onExit(groupId, reason);
                    }
                });
            }
        }

        @Override
        public void onInfoChange(String groupId, ImGroupInfoStatus status) {
            if (this.listener != null) {
                MainThreadPoster.post(() -> {
                    if (this.listener != null) {
                        this.listener.onInfoChange(groupId, status);
                    }
                });
            }
        }

        /**
         * There are two onMemberChange overloads; each forwards to the same overload on the
         * caller's listener, so neither is converted into the other.
         */
        @Override
        public void onMemberChange(ImGroupMemberChangeInfo info) {
            if (this.listener != null) {
                MainThreadPoster.post(() -> {
                    if (this.listener != null) {
                        this.listener.onMemberChange(info);
                    }
                });
            }
        }

        /**
         * The added and removed lists are passed on as received.
         */
        @Override
        public void onMemberChange(String groupId, int changeType, ArrayList<ImUser> added, ArrayList<ImUser> removed) {
            if (this.listener != null) {
                MainThreadPoster.post(() -> {
                    if (this.listener != null) {
                        this.listener.onMemberChange(groupId, changeType, added, removed);
                    }
                });
            }
        }

        @Override
        public void onMuteChange(String groupId, ImGroupMuteStatus status) {
            // Mute events are reposted like every other event, so the caller's listener always
            // runs on the main thread.
            if (this.listener != null) {
                MainThreadPoster.post(() -> {
                    if (this.listener != null) {
                        this.listener.onMuteChange(groupId, status);
                    }
                });
            }
        }
    }
}
