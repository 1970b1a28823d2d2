/*
 * Stand-in for the native IM engine's message manager (the vendor's closed engine): keeps group
 * messages in the in-process IM service stand-in (ImService) and delivers each to the
 * ImMessageListeners of the group's other members. Calls the app does not make answer
 * ERR_NOT_SUPPORTED.
 */
package com.aliyun.im.interaction;

import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.stream.ImStreamSender;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImMessageInterface {
    private final ImInterface client;
    private final List<ImMessageListener> listeners = new CopyOnWriteArrayList<>();

    ImMessageInterface(ImInterface client) {
        this.client = client;
    }

    public void addMessageListener(ImMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(ImMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Unlike the real SDK, where the server delivers the message to other members later, this stub
     * calls the other members' onRecvGroupMessage on the sender's thread, under ImService.LOCK,
     * before the sender's own callback runs.
     */
    public void sendGroupMessage(ImSendMessageToGroupReq req, ImSdkValueCallback<ImSendMessageToGroupRsp> callback) {
        synchronized (ImService.LOCK) {
            Error error = ImService.check(client, req.groupId);
            ImService.Group group = ImService.group(req.groupId);
            if (error == null && !group.members.containsKey(client.getCurrentUserId())) {
                error = new Error(ImService.ERR_NOT_IN_GROUP, "not in group " + req.groupId);
            }
            if (error == null && group.muteAll && !req.skipMuteCheck) {
                error = new Error(ImService.ERR_MUTED, "group " + req.groupId + " is muted");
            }
            if (error != null) {
                callback.onFailure(error);
                return;
            }
            ImMessage message = new ImMessage();
            message.groupId = group.groupId;
            message.messageId = UUID.randomUUID().toString();
            message.type = req.type;
            message.data = req.data;
            message.seqnum = group.messages.size() + 1;
            message.timestamp = System.currentTimeMillis();
            message.level = req.level;
            message.repeatCount = req.repeatCount;
            message.totalMsgs = message.seqnum;
            message.sender = client.currentUser();
            group.messages.add(message);
            group.msgAmount.merge(String.valueOf(req.type), 1L, Long::sum);
            for (ImInterface member : group.memberClients()) {
                if (member != client) {
                    for (ImMessageListener listener : member.messageManager.listeners) {
                        listener.onRecvGroupMessage(message, group.groupId);
                    }
                }
            }
            callback.onSuccess(new ImSendMessageToGroupRsp(message.messageId));
        }
    }

    public void createStreamMessage(String receiverId, ImStreamSender.OnStreamListener listener, int receiverType,
                                    int dataType, ImSdkValueCallback<ImStreamSender> callback) {
        callback.onFailure(ImGroupInterface.notSupported());
    }

    public void deleteMessage(ImDeleteMessageReq req, ImSdkCallback callback) {
        callback.onFailure(ImGroupInterface.notSupported());
    }

    public void forwardCustomMessage(String receiverId, String data, ImSdkValueCallback<ImForwardMessageRsp> callback) {
        callback.onFailure(ImGroupInterface.notSupported());
    }

    public void listHistoryMessage(ImListHistoryMessageReq req, ImSdkValueCallback<ImListHistoryMessageRsp> callback) {
        callback.onFailure(ImGroupInterface.notSupported());
    }

    public void listMessage(ImListMessageReq req, ImSdkValueCallback<ImListMessageRsp> callback) {
        callback.onFailure(ImGroupInterface.notSupported());
    }

    public void listRecentMessage(ImListRecentMessageReq req, ImSdkValueCallback<ImListRecentMessageRsp> callback) {
        callback.onFailure(ImGroupInterface.notSupported());
    }

    public void rejectStreamMessage(String messageId, int receiverType, int rejectCode, String rejectMsg, ImSdkCallback callback) {
        callback.onFailure(ImGroupInterface.notSupported());
    }

    public void sendC2cMessage(ImSendMessageToUserReq req, ImSdkValueCallback<ImSendMessageToUserRsp> callback) {
        callback.onFailure(ImGroupInterface.notSupported());
    }
}
