/*
 * Holds a createStreamMessage request: the receiver id, and whether it is a user or a group. It
 * also holds the stream's data type and the OnStreamListener that will get stream events. All four
 * are set once in the constructor and read back through getters.
 */
package com.aliyun.im.interaction;

import com.aliyun.im.interaction.stream.ImStreamDataType;
import com.aliyun.im.interaction.stream.ImStreamSender;

public class ImCreateStreamMessageReq {
    private final String receiverId;
    /**
     * ImReceiverType maps USER to 0 and GROUP to 1 through getValue.
     */
    private final ImReceiverType receiverType;
    private final ImStreamDataType dataType;
    private final ImStreamSender.OnStreamListener listener;

    public ImCreateStreamMessageReq(String receiverId, ImReceiverType receiverType, ImStreamDataType dataType,
                                    ImStreamSender.OnStreamListener listener) {
        this.receiverId = receiverId;
        this.receiverType = receiverType;
        this.dataType = dataType;
        this.listener = listener;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public ImReceiverType getReceiverType() {
        return receiverType;
    }

    public ImStreamDataType getDataType() {
        return dataType;
    }

    public ImStreamSender.OnStreamListener getListener() {
        return listener;
    }
}
