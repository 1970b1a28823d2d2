/*
 * A plain data holder for on-demand playback state: the playlist records, the sequence number of
 * the item now playing, a loop order list and loop count, a status with its timestamp, a duration,
 * owner ids and a video flag. There is no logic. Each getter returns the field as stored and each
 * setter overwrites it with no validation.
 */
package com.gensee.cloudsdk.entity.lod;

import java.util.ArrayList;
import java.util.List;

/**
 * 点播播放信息
 */
public class LodPlayInfo {

    // 点播播放列表
    private List<LodRecord> records;
    // 当前播放的点播序号
    private int nowplayseq;
    // 播放顺序列表
    private List<Integer> looporder;
    /**
     * Loop count kept next to looporder. Nothing in this class ties it to that list's size, so
     * callers must keep the two consistent.
     */
    private int totalloopnum;
    // 点播状态
    private int status;
    /**
     * Carried as a long beside timestamp. No unit or range is enforced here.
     */
    private long duration;
    // 点播状态时戳
    private long timestamp;
    // 拥有者所属应用账号ID
    private String owneruid;
    // 拥有者所属CID
    private String ownercid;
    // 是否是视频
    private boolean lodvideo;

    public List<LodRecord> getRecords() {
        return records;
    }

    /**
     * Takes an ArrayList but stores it behind the List type. The reference itself is kept, so
     * later changes the caller makes to that list show up through getRecords.
     */
    public void setRecords(ArrayList<LodRecord> records) {
        this.records = records;
    }

    public int getNowplayseq() {
        return nowplayseq;
    }

    public void setNowplayseq(int nowplayseq) {
        this.nowplayseq = nowplayseq;
    }

    public List<Integer> getLooporder() {
        return looporder;
    }

    /**
     * Stores the caller's list reference, just as setRecords does. The getter hands back that same
     * list.
     */
    public void setLooporder(ArrayList<Integer> looporder) {
        this.looporder = looporder;
    }

    public int getTotalloopnum() {
        return totalloopnum;
    }

    public void setTotalloopnum(int totalloopnum) {
        this.totalloopnum = totalloopnum;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getOwneruid() {
        return owneruid;
    }

    public void setOwneruid(String owneruid) {
        this.owneruid = owneruid;
    }

    public String getOwnercid() {
        return ownercid;
    }

    public void setOwnercid(String ownercid) {
        this.ownercid = ownercid;
    }

    public boolean isLodvideo() {
        return lodvideo;
    }

    public void setLodvideo(boolean lodvideo) {
        this.lodvideo = lodvideo;
    }
}
