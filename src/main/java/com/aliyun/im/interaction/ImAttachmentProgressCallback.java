/*
 * Receives an attachment transfer's progress as an int.
 */
package com.aliyun.im.interaction;

public interface ImAttachmentProgressCallback {
    void onProgress(int progress);
}
