/*
 * Holds an attachment's id, type, name, local file path, size and extra text. Each value is set
 * once in the constructor. The class declares no accessors.
 */
package com.aliyun.im.interaction;

/**
 * An attachment to upload or delete.
 */
public class ImAttachment {
    private final String attachmentId;
    private final int type;
    private final String name;
    private final String filePath;
    private final long fileSize;
    private final String extra;

    public ImAttachment(String attachmentId, int type, String name, String filePath, long fileSize, String extra) {
        this.attachmentId = attachmentId;
        this.type = type;
        this.name = name;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.extra = extra;
    }
}
