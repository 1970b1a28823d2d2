package com.aliyun.im.interaction;

/**
 * Names one attachment upload, so it can be cancelled.
 */
public class ImRequestId {
    private final String id;

    public ImRequestId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
