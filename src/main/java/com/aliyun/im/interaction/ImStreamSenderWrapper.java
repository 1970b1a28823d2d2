package com.aliyun.im.interaction;

import com.aliyun.im.interaction.stream.ImStreamSender;

/**
 * The stream sender handed to the app, around the one the engine made.
 */
public class ImStreamSenderWrapper implements ImStreamSender {
    private final ImStreamSender sender;

    public ImStreamSenderWrapper(ImStreamSender sender) {
        this.sender = sender;
    }
}
