/*
 * Adds a member's per-group values to the basic identity. RtmClientImpl.toDetail copies them one
 * to one from the engine member, and the same conversion is used for owner-change and
 * member-setting callbacks.
 */
package com.calvovex.rtm.bean;

/**
 * 群成员及其在群中的权限（1 为有）
 */
public class GroupUserDetail extends GroupUserBaseInfo {
    private int type;
    /**
     * sort can also be changed as a member permission through RoomUserPermission.SORT.
     */
    private int sort;
    private int speak;
    private int note;
    private int video;
    private int audio;
    private int share;
    /**
     * Kept under the setting key avctl, the key RoomUserPermission.CONTROL maps to.
     */
    private int avctl;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getSpeak() {
        return speak;
    }

    public void setSpeak(int speak) {
        this.speak = speak;
    }

    public int getNote() {
        return note;
    }

    public void setNote(int note) {
        this.note = note;
    }

    public int getVideo() {
        return video;
    }

    public void setVideo(int video) {
        this.video = video;
    }

    public int getAudio() {
        return audio;
    }

    public void setAudio(int audio) {
        this.audio = audio;
    }

    public int getShare() {
        return share;
    }

    public void setShare(int share) {
        this.share = share;
    }

    public int getAvctl() {
        return avctl;
    }

    public void setAvctl(int avctl) {
        this.avctl = avctl;
    }
}
