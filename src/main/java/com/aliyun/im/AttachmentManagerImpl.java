package com.aliyun.im;

import com.aliyun.im.interaction.ImInterface;

/**
 * Attachment manager bound to the engine interface it was created with.
 */
class AttachmentManagerImpl implements IAliVCIMAttachmentManager {

    private final ImInterface engine;

    AttachmentManagerImpl(ImInterface engine) {
        this.engine = engine;
    }
}
