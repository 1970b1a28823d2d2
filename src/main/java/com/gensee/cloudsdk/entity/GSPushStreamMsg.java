/*
 * Read-only push-stream status with three integer fields (used, streamStatus and opType) and
 * getters only. LiveInnerCallback.onLivePushStreamChange receives it.
 */
package com.gensee.cloudsdk.entity;

/**
 * 助手推流状态：used 0 时 streamStatus 0 为分流切换，1 为分流停止
 */
public class GSPushStreamMsg {
    private int used;
    private int streamStatus;
    private int opType;

    public int getUsed() {
        return used;
    }

    public int getStreamStatus() {
        return streamStatus;
    }

    public int getOpType() {
        return opType;
    }
}
