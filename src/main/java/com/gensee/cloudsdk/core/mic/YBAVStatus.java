package com.gensee.cloudsdk.core.mic;

/**
 * 连麦失败原因
 */
public enum YBAVStatus {
    /**
     * 未加入直播间
     */
    YBAVStatus_NotJoin,
    /**
     * 麦克风打开失败
     */
    YBAVStatus_OpenMicFail
}
