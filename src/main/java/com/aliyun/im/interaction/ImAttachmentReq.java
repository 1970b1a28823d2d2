/*
 * Holds an upload request's six fields. Each is set once by the constructor and read back through
 * getters. Validity depends on two of them only.
 */
package com.aliyun.im.interaction;

import android.text.TextUtils;

/**
 * An attachment upload request. It is valid when it names the attachment and its file.
 */
public class ImAttachmentReq {
    private final String attachmentId;
    private final int type;
    private final String name;
    private final String filePath;
    private final long fileSize;
    private final String extra;

    public ImAttachmentReq(String attachmentId, int type, String name, String filePath, long fileSize, String extra) {
        this.attachmentId = attachmentId;
        this.type = type;
        this.name = name;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.extra = extra;
    }

    /**
     * TextUtils.isEmpty counts both null and "" as empty. Type, name, size and extra are not
     * checked, so a request with fileSize 0 still passes.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(attachmentId) && !TextUtils.isEmpty(filePath);
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getExtra() {
        return extra;
    }
}
