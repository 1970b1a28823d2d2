/*
 * Process-wide holder of the joined room's details, filled by MtAdapterTools and read by it and by
 * RtcClientTasks. getInstance creates it lazily. destroyInstance drops the reference, so the next
 * getInstance starts from defaults: empty strings, zeros, false flags, a null layout list and
 * allAudioActive set to true. Each field is volatile, so single reads and writes are visible
 * across threads. A run of setters such as saveRoom is not atomic, though, and code still holding
 * the old instance keeps writing to the discarded object.
 */
package com.calvovex.rtc.internal;

import com.meet.adapter.mtsdk.VoiceLayout;

import java.util.List;

/**
 * 当前加入的房间的信息，离开房间时销毁
 */
public class RoomManager {
    /**
     * Marked volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile RoomManager instance;

    /**
     * Every room request in MtAdapterTools reads this id. It stays empty until saveRoom or
     * setRoomId sets it.
     */
    private volatile String roomId = "";
    private volatile String groupId = "";
    private volatile String groupCid = "";
    private volatile String name = "";
    private volatile String topic = "";
    private volatile String recordId = "";
    /**
     * Holds seconds when set by setMixStreamPollPeriod.
     */
    private volatile int pollingInterval;
    /**
     * saveRoom writes neither this nor shortlink, so both stay empty unless set directly.
     */
    private volatile String hostshortlink = "";
    private volatile String shortlink = "";
    private volatile String compere = "";
    private volatile String initiator = "";
    private volatile int partyLimit;
    private volatile String resolution = "";
    private volatile long createdTime;
    private volatile int multiview;
    private volatile String sipHostURL = "";
    /**
     * Like partyLimit, resolution, multiview and sipHostURL, roomLock and modifyName are not
     * written by saveRoom.
     */
    private volatile boolean roomLock;
    private volatile boolean modifyName;
    private volatile String hostUid = "";
    /**
     * Written by saveRoom, by getRoomStatus and by a successful changeRoomVideoLayout.
     * changeRoomVideoLayoutJob falls back to this value when given no layout.
     */
    private volatile String layoutId = "";
    /**
     * Null until getRoomVideoLayout runs. volatile covers only the list reference, not changes
     * inside the list.
     */
    private volatile List<VoiceLayout> allVideoLayout;
    /**
     * Starts true, the same default that saveRoom and getRoomStatus use when the key is missing.
     */
    private volatile boolean allAudioActive = true;

    public static RoomManager getInstance() {
        if (instance == null) {
            synchronized (RoomManager.class) {
                if (instance == null) {
                    instance = new RoomManager();
                }
            }
        }
        return instance;
    }

    /**
     * Locks the same monitor as getInstance, so a reset cannot interleave with creation. The old
     * object's fields are left as they were.
     */
    public static void destroyInstance() {
        synchronized (RoomManager.class) {
            instance = null;
        }
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupCid() {
        return groupCid;
    }

    public void setGroupCid(String groupCid) {
        this.groupCid = groupCid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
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

    public String getCompere() {
        return compere;
    }

    public void setCompere(String compere) {
        this.compere = compere;
    }

    public String getInitiator() {
        return initiator;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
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

    public boolean getRoomLock() {
        return roomLock;
    }

    public void setRoomLock(boolean roomLock) {
        this.roomLock = roomLock;
    }

    public boolean getModifyName() {
        return modifyName;
    }

    public void setModifyName(boolean modifyName) {
        this.modifyName = modifyName;
    }

    public String getHostUid() {
        return hostUid;
    }

    public void setHostUid(String hostUid) {
        this.hostUid = hostUid;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public List<VoiceLayout> getAllVideoLayout() {
        return allVideoLayout;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show here.
     */
    public void setAllVideoLayout(List<VoiceLayout> allVideoLayout) {
        this.allVideoLayout = allVideoLayout;
    }

    public boolean getAllAudioActive() {
        return allAudioActive;
    }

    public void setAllAudioActive(boolean allAudioActive) {
        this.allAudioActive = allAudioActive;
    }
}
