package com.aliyun.im;

/**
 * The attachment manager handed out by AliVCIMInterface.GetAttachmentManager().
 */
public interface IAliVCIMAttachmentManager {
}
