/*
 * Holds a rejectStreamMessage request: the message id, and whether the message went to a user or a
 * group. It also holds the reject code and text. All four are set once in the constructor and read
 * back through getters.
 */
package com.aliyun.im.interaction;

public class ImRejectStreamMessageReq {
    private final String messageId;
    private final ImReceiverType receiverType;
    /**
     * Passed as given; nothing here limits its range.
     */
    private final int rejectCode;
    private final String rejectMsg;

    public ImRejectStreamMessageReq(String messageId, ImReceiverType receiverType, int rejectCode, String rejectMsg) {
        this.messageId = messageId;
        this.receiverType = receiverType;
        this.rejectCode = rejectCode;
        this.rejectMsg = rejectMsg;
    }

    public String getMessageId() {
        return messageId;
    }

    public ImReceiverType getReceiverType() {
        return receiverType;
    }

    public int getRejectCode() {
        return rejectCode;
    }

    public String getRejectMsg() {
        return rejectMsg;
    }
}
