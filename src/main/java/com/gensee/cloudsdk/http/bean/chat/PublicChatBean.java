/*
 * Common chat message fields that GSChatMsg extends: a message id, room, command, creation time,
 * and sender device, client and user ids. mid and the three from_ ids have both getters and
 * setters, while room_id, cmd and createTime can be set but not read back through this class.
 */
package com.gensee.cloudsdk.http.bean.chat;

/**
 * 聊天室消息的公共字段
 */
public class PublicChatBean {
    private String mid;
    private String room_id;
    private String cmd;
    private long createTime;
    private String from_dev;
    private String from_cid;
    private String from_uid;

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getFrom_dev() {
        return from_dev;
    }

    public void setFrom_dev(String from_dev) {
        this.from_dev = from_dev;
    }

    public String getFrom_cid() {
        return from_cid;
    }

    public void setFrom_cid(String from_cid) {
        this.from_cid = from_cid;
    }

    public String getFrom_uid() {
        return from_uid;
    }

    public void setFrom_uid(String from_uid) {
        this.from_uid = from_uid;
    }
}
