/*
 * Read-only room status with four integers: live status, record status, opType and used. The last
 * two match the fields of the same names in GSPushStreamMsg.
 */
package com.gensee.cloudsdk.http.bean.login;

/**
 * 直播间状态：直播状态、录制状态、推流源（opType, used）
 */
public class LiveRoomStatus {
    private int liveStatus;
    private int recordStatus;
    private int opType;
    private int used;

    public int getLiveStatus() {
        return liveStatus;
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public int getOpType() {
        return opType;
    }

    public int getUsed() {
        return used;
    }
}
