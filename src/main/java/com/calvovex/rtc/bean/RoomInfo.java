/*
 * Mutable holder of one room's details, handed to the app through
 * IRtcEventHandler.onJoinRoomSuccess and getRoomInfoSuccess. Each field is reached only through a
 * plain getter and setter with no checks. Unset fields therefore read as Java defaults: null for
 * the strings and roomPower, 0 for the numbers and false for the audio flag. RoomManager keeps a
 * parallel set of fields for the joined room, but nothing here copies values between the two.
 */
package com.calvovex.rtc.bean;

/**
 * 房间信息
 */
public class RoomInfo {
    private String recordID;
    private boolean roomAudioAvailable;
    /**
     * The unit is not fixed here; RoomManager's field of the same name is filled with seconds by
     * setMixStreamPollPeriod.
     */
    private int pollingInterval;
    private String hostshortlink;
    private String shortlink;
    private String hostUid;
    private String initiatorUid;
    private int partyLimit;
    private String resolution;
    /**
     * Stored as a long with no unit conversion, so readers must agree with whoever sets it.
     */
    private long createdTime;
    private int multiview;
    private String sipHostURL;
    private String roomID;
    /**
     * Null until set; when present, its int codes follow RoomPower's rule that 0 means allowed.
     */
    private RoomPower roomPower;

    public String getRecordID() {
        return recordID;
    }

    public void setRecordID(String recordID) {
        this.recordID = recordID;
    }

    /**
     * This boolean accessor uses the get prefix, so callers must use this name, not
     * isRoomAudioAvailable.
     */
    public boolean getRoomAudioAvailable() {
        return roomAudioAvailable;
    }

    public void setRoomAudioAvailable(boolean roomAudioAvailable) {
        this.roomAudioAvailable = roomAudioAvailable;
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    public void setPollingInterval(int pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

    public String getHostshortlink() {
        return hostshortlink;
    }

    public void setHostshortlink(String hostshortlink) {
        this.hostshortlink = hostshortlink;
    }

    public String getShortlink() {
        return shortlink;
    }

    public void setShortlink(String shortlink) {
        this.shortlink = shortlink;
    }

    public String getHostUid() {
        return hostUid;
    }

    public void setHostUid(String hostUid) {
        this.hostUid = hostUid;
    }

    public String getInitiatorUid() {
        return initiatorUid;
    }

    public void setInitiatorUid(String initiatorUid) {
        this.initiatorUid = initiatorUid;
    }

    public int getPartyLimit() {
        return partyLimit;
    }

    public void setPartyLimit(int partyLimit) {
        this.partyLimit = partyLimit;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public int getMultiview() {
        return multiview;
    }

    public void setMultiview(int multiview) {
        this.multiview = multiview;
    }

    public String getSipHostURL() {
        return sipHostURL;
    }

    public void setSipHostURL(String sipHostURL) {
        this.sipHostURL = sipHostURL;
    }

    public String getRoomID() {
        return roomID;
    }

    public void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    public RoomPower getRoomPower() {
        return roomPower;
    }

    public void setRoomPower(RoomPower roomPower) {
        this.roomPower = roomPower;
    }
}
