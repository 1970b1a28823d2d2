/*
 * Six independent int permission codes for a room, one each for audio, video, share, speak, note
 * and auth, with plain accessors and no range checks. Because int fields start at 0, a new
 * instance reads as granting every capability until a setter stores another value.
 */
package com.calvovex.rtc.bean;

/**
 * 房间权限，0 为允许
 */
public class RoomPower {
    private int audio;
    private int video;
    private int share;
    private int speak;
    private int note;
    private int auth;

    public int getAudio() {
        return audio;
    }

    public void setAudio(int audio) {
        this.audio = audio;
    }

    public int getVideo() {
        return video;
    }

    public void setVideo(int video) {
        this.video = video;
    }

    public int getShare() {
        return share;
    }

    public void setShare(int share) {
        this.share = share;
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

    public int getAuth() {
        return auth;
    }

    public void setAuth(int auth) {
        this.auth = auth;
    }
}
