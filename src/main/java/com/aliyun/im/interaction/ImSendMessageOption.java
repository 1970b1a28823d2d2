package com.aliyun.im.interaction;

/**
 * Whether the service stores the message and whether it keeps it in its cache.
 */
public class ImSendMessageOption {
    public boolean storage;
    public boolean cache;

    public ImSendMessageOption enableStorage(boolean storage) {
        this.storage = storage;
        return this;
    }

    public ImSendMessageOption enableCache(boolean cache) {
        this.cache = cache;
        return this;
    }
}
