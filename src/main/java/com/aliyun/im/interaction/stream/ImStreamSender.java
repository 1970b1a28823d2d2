package com.aliyun.im.interaction.stream;

/**
 * Sends the parts of one stream message.
 */
public interface ImStreamSender {

    interface OnStreamListener {
        void onStreamEnd(String streamId, int errorCode, int status, String message);
    }
}
