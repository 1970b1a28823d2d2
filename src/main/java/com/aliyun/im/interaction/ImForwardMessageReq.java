/*
 * Holds a forwardCustomMessage request: the receiver id and the data string, each read back
 * through its getter.
 */
package com.aliyun.im.interaction;

public class ImForwardMessageReq {
    private final String receiverId;
    private final String data;

    public ImForwardMessageReq(String receiverId, String data) {
        this.receiverId = receiverId;
        this.data = data;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public String getData() {
        return data;
    }
}
