/*
 * Plain mutable holder for voice and video call settings: int flags, a status code and a nested
 * Voip object, each with its own getter and setter and no checks or side effects.
 */
package com.gensee.cloudsdk.http.bean.login;

public class VoipInfo {

    /**
     * Unlike the other int fields, which start at 0, both join flags start at 1, so a fresh
     * instance reports 1 for voice and video until a setter changes them.
     */
    private int isJoinVoip = 1;
    private int isJoinVideo = 1;// 是否视频通话

    private int enabled;
    /**
     * Stays null until setVoip is called; getVoip then returns the same reference that was set.
     */
    private Voip voip;

    private int isSystemJoinVoip;

    private int status;
    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    private int meetIsJoin;// 会议是否开启语音对讲房间
    public void setMeetIsJoin(int meetIsJoin) {
        this.meetIsJoin = meetIsJoin;
    }

    public int getMeetIsJoin() {
        return meetIsJoin;
    }

    public void setIsJoinVoip(int isJoinVoip) {
        this.isJoinVoip = isJoinVoip;
    }

    public int getIsJoinVoip() {
        return isJoinVoip;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setVoip(Voip voip) {
        this.voip = voip;
    }

    public Voip getVoip() {
        return voip;
    }

    public int getIsSystemJoinVoip() {
        return isSystemJoinVoip;
    }

    public void setIsSystemJoinVoip(int isSystemJoinVoip) {
        this.isSystemJoinVoip = isSystemJoinVoip;
    }

    public int getIsJoinVideo() {
        return isJoinVideo;
    }

    public void setIsJoinVideo(int isJoinVideo) {
        this.isJoinVideo = isJoinVideo;
    }
}
