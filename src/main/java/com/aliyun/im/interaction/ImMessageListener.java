/*
 * Message callbacks. The two stream methods have empty defaults, so an implementer must override
 * only the deletion callback and the two receive callbacks.
 */
package com.aliyun.im.interaction;

import com.aliyun.im.interaction.stream.ImStreamMessage;

/**
 * Message events of the engine.
 */
public interface ImMessageListener {
    void onDeleteGroupMessage(String messageId, String groupId);

    default void onReceiveStreamMessage(ImStreamMessage message) {
    }

    void onRecvC2cMessage(ImMessage message);

    void onRecvGroupMessage(ImMessage message, String groupId);

    default void onStreamMessageEnd(String streamId, int errorCode, int status, String message) {
    }
}
