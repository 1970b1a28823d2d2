package com.gensee.cloudsdk.http.callback;

/**
 * File upload: onPreUpload gives the server's file id, onProcess the bytes sent so far.
 */
public interface UploadCallback extends BasicCallback<Boolean> {

    void onPreUpload(String srcFileId);

    void onProcess(String uploadId, long uploadedSize, long fileSize);
}
