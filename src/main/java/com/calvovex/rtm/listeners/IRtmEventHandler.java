/*
 * Defines the callbacks an RtmClient reports through. The abstract methods must all be
 * implemented, while chat-room command callbacks have empty defaults, so a listener overrides only
 * the commands it needs. RtmClientImpl.onChatRoomMessage picks a numbered chat-room callback from
 * the command code and passes the raw json body with the header map. Codes it does not match go to
 * onReceiveChatRoomMessage.
 */
package com.calvovex.rtm.listeners;

import com.calvovex.adapter.group.StUser;
import com.calvovex.adapter.jnipack.jniclass.DevNotify;
import com.calvovex.adapter.msgdefine.MsgStruct;
import com.calvovex.rtm.bean.GroupUserBaseInfo;
import com.calvovex.rtm.bean.InviteRejectReason;
import com.calvovex.rtm.bean.MessageStatus;
import com.calvovex.rtm.bean.RoomOwnerChangeReason;
import com.calvovex.rtm.bean.RoomPermission;
import com.calvovex.rtm.bean.RoomUserPermission;

import java.util.HashMap;
import java.util.List;

/**
 * RtmClient 的事件回调：登录与连接、群组、群消息，以及聊天室命令（json 与消息头 map）。
 * 聊天室命令默认不处理。
 */
public interface IRtmEventHandler {
    /**
     * Called on login together with onLoginSuccess and onConnected, in that order.
     */
    void onRtmServiceConnected();

    void onRtmServiceDisConnected();

    void onLoginSuccess();

    /**
     * errorCode comes from the engine, or is the text server not set when login is tried before
     * setServer.
     */
    void onLoginFailed(String errorCode);

    void onKickedOut();

    /**
     * Sent only when an active session was closed, after the engine logout and the LoginManager
     * update.
     */
    void onLogouted();

    void onConnected();

    void onDisconnected();

    void onDevNotify(DevNotify devNotify);

    void onAllGroupDetailDownloadSuccess();

    /**
     * gid names the group whose detail just arrived; getGroupDetail reads it.
     */
    void onSingleGroupDetailDownloadSuccess(String gid);

    void onGroupCreateSuccess(String gid, String cid);

    void onGroupCreateFailed();

    void onGroupListUpdateSuccess();

    void onGroupListUpdateFailed();

    void onRosterUpdateFinish(int result);

    /**
     * isCancel true means an earlier invitation to roomId is withdrawn.
     */
    void onInvite(String gid, String roomId, String roomName, boolean isCancel);

    void onInviteResponse(String gid, List<? extends GroupUserBaseInfo> users, boolean isAccept, InviteRejectReason rejectExt);

    void onApplyJoinRoom(String gid, List<? extends GroupUserBaseInfo> users);

    /**
     * Called when the engine reports a join for gid, with its agreement flag as isAgree.
     */
    void onApplyResponse(String gid, StUser userInfo, boolean isAgree);

    /**
     * newOwner is a GroupUserDetail; reason is REGAINED when the engine flags a regain and
     * ASSIGNED otherwise.
     */
    void onRoomOwnerChange(String gid, GroupUserBaseInfo newOwner, RoomOwnerChangeReason reason);

    void onRoomOwnerChangeFailed(String gid, RoomOwnerChangeReason reason);

    /**
     * Only keys matching a RoomPermission arrive here; value and actMode are passed through
     * unchanged.
     */
    void onRoomAttributeChange(String gid, RoomPermission permission, int value, int actMode);

    /**
     * user is a GroupUserDetail, and only keys matching a RoomUserPermission arrive.
     */
    void onRoomUserAttributeChange(String gid, GroupUserBaseInfo user, RoomUserPermission permission, int value);

    void onRoomUserNameChange(String gid, GroupUserBaseInfo user);

    void onPermissionApply(String gid, GroupUserBaseInfo user, RoomUserPermission permission);

    /**
     * Called for the user's own messages right after their status turns SUCCESS.
     */
    void onSendMessage(MsgStruct message);

    /**
     * The message is already stored locally when this runs, so getRoomMessage includes it.
     */
    void onReceiveMessage(MsgStruct message);

    /**
     * messageId is the message's sMsgId: SENDING when the text is handed to the engine, SUCCESS
     * when it comes back.
     */
    void onMessageStatusChange(String messageId, MessageStatus status);

    void onFGToAllMessage(String json);

    /** 用户加入聊天室 7101 */
    default void onUserJoined(String json, HashMap<String, String> map) {}

    /** 加入聊天室成功 7103 */
    default void onChatRoomJoinSuccess(String json, HashMap<String, String> map) {}

    /** 向房间内不同角色发消息 7105 */
    default void onReceiveChatMessageToRole(String json, HashMap<String, String> map) {}

    /** 聊天室广播命令 7107 */
    default void onChatRoomBroadcast(String json, HashMap<String, String> map) {}

    /** 点对点消息异常 7109 */
    default void onReceiveMessageException(String json, HashMap<String, String> map) {}

    /** 信任审核 7111 */
    default void onReceiveVerifyChatMessage(String json, HashMap<String, String> map) {}

    /** 信任通过 7113 */
    default void onReceiveVerifyChatMessageCallback(String json, HashMap<String, String> map) {}

    /** 删除消息 7115 */
    default void onReceiveDeleteChatMessage(String json, HashMap<String, String> map) {}

    /** 聊天室群发消息 7117 */
    default void onReceiveMessageToAll(String json, HashMap<String, String> map) {}

    /** 删除消息（接收方）7119 */
    default void onReceiveDeleteChatMessageToReceiver(String json, HashMap<String, String> map) {}

    /** 聊天室点对点消息 7125 */
    default void onReceiveMessageToSomeone(String json, HashMap<String, String> map) {}

    /** 按角色发送的命令 7127 */
    default void onReceiveMessageToRole(String json, HashMap<String, String> map) {}

    /** 用户属性变更（信任管理）7131 */
    default void onUserListChanged(String json, HashMap<String, String> map) {}

    default void onChatRoomStatusChanged(String json, HashMap<String, String> map) {}

    default void onReceiveSomeoneAudioStatusChanged(String json, HashMap<String, String> map) {}

    default void onReceiveTopMessage(String json, HashMap<String, String> map) {}

    default void onReceiveUserRole(String json, HashMap<String, String> map) {}

    default void onReceiveChatMessageToSomeone(String json, HashMap<String, String> map) {}

    default void onReceiveRecallChatMessageToReceiver(String json, HashMap<String, String> map) {}

    default void onReceiveRecallChatMessageToSender(String json, HashMap<String, String> map) {}

    /** 其他聊天室命令 */
    default void onReceiveChatRoomMessage(int cmd, String json, HashMap<String, String> map) {}
}
