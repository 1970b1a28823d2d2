/*
 * Declares the callbacks a messaging client makes to its listener: notices, outgoing and incoming
 * messages, signal strength, group invites, the sending, success and failure stages of a send, end
 * of history loading, device notices and a raw JSON message for onFGToAllMessage.
 */
package com.calvovex.rtm.listeners;

import com.calvovex.adapter.group.StGpAction;
import com.calvovex.adapter.jnipack.jniclass.DevNotify;
import com.calvovex.adapter.msgdefine.MsgStruct;
import com.calvovex.rtm.bean.Strength;

/**
 * 消息事件监听
 */
public interface MessageListener {
    void onNotify(String message);

    void onMessageOutComing(MsgStruct message);

    void onMessageInComing(MsgStruct message);

    void signalStrengthOnChange(Strength strength);

    void receiveInvitedNotify(StGpAction stGpAction);

    void onMessageSendSuccess(String message);

    void onMessageSendFailed(String message);

    void onMessageSending(String message);

    void onHistoryMsgRequestFinish();

    void onDevNotify(DevNotify msg);

    void onFGToAllMessage(String jsonData);
}
