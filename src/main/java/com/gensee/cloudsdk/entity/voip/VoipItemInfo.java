/*
 * A participant record for a voice or video session: ids, name, room fields, device, join and
 * apply times, a head image URL, audio and video stream status, a stream id and third-party
 * fields. Apart from plain accessors, it carries two behaviors. compareTo orders participants so
 * that those with status 2 come first, and within each group the earliest applyTime comes first.
 * getStreamID never returns null. toString prints most fields, including the raw streamID, but
 * leaves out the two third-party fields.
 */
package com.gensee.cloudsdk.entity.voip;

import com.calvovex.rtc.bean.StreamStatus;

public class VoipItemInfo  implements Comparable<VoipItemInfo>{
    private String uid;
    /**
     * Only the value 2 has meaning inside this class. compareTo uses it to move an item ahead of
     * every item with any other status.
     */
    private int status;
    private String token;
    private String name;
    private String chatRoomId;
    private String roomDev;
    private String sid;
    private String yushiLoginName;
    private String markType;
    private String roomUid;
    private int device;
    private long joinTime;
    /**
     * The tie-breaker in compareTo. A smaller value sorts earlier within the same status group.
     */
    private long applyTime;


    private String headImgUrl;
    private StreamStatus audioStatus;
    private StreamStatus videoStatus;
    // 推流ID
    private String streamID;

    private String thirdPartyUserId;
    private String thirdPartyRemark;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChatRoomId() {
        return chatRoomId;
    }

    public void setChatRoomId(String chatRoomId) {
        this.chatRoomId = chatRoomId;
    }

    public String getRoomDev() {
        return roomDev;
    }

    public void setRoomDev(String roomDev) {
        this.roomDev = roomDev;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getYushiLoginName() {
        return yushiLoginName;
    }

    public void setYushiLoginName(String yushiLoginName) {
        this.yushiLoginName = yushiLoginName;
    }

    public String getMarkType() {
        return markType;
    }

    public void setMarkType(String markType) {
        this.markType = markType;
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    /**
     * Compares in two levels: first whether each side has status 2, then applyTime. Example:
     * z(status 2, applyTime 200), y(2, 500) and x(0, 100) sort as z, y, x. x applied earliest but
     * is not status 2. Two items in the same group with equal applyTime compare as 0.
     */
    @Override
    public int compareTo(VoipItemInfo o) {

        if(status==2){
            if(o.status==2){
                // 申请时间越早，越靠前
                return Long.compare(applyTime, o.applyTime);
            }else{
                // This side is status 2 and the other is not, so this side sorts first whatever
                // the apply times.
                return -1;
            }


        }else {
            if(o.status==2){
                // Only the other side is status 2, so this side sorts after it.
                return 1;
            }else{
                // 申请时间越早，越靠前
                return Long.compare(applyTime, o.applyTime);
            }
        }

    }

    public long getApplyTime() {
        return applyTime;
    }

    public void setApplyTime(long applyTime) {
        this.applyTime = applyTime;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public StreamStatus getAudioStatus() {
        return audioStatus;
    }

    public void setAudioStatus(StreamStatus audioStatus) {
        this.audioStatus = audioStatus;
    }

    public StreamStatus getVideoStatus() {
        return videoStatus;
    }

    public void setVideoStatus(StreamStatus videoStatus) {
        this.videoStatus = videoStatus;
    }
    

    /**
     * Maps an unset stream id to an empty string, so callers can use the result without a null
     * check. toString still shows the raw field.
     */
    public String getStreamID() {
        return streamID == null ? "" : streamID;
    }

    public String getThirdPartyUserId() {
        return thirdPartyUserId;
    }

    public void setThirdPartyUserId(String thirdPartyUserId) {
        this.thirdPartyUserId = thirdPartyUserId;
    }

    public String getThirdPartyRemark() {
        return thirdPartyRemark;
    }

    public void setThirdPartyRemark(String thirdPartyRemark) {
        this.thirdPartyRemark = thirdPartyRemark;
    }

    public void setStreamID(String streamID) {
        this.streamID = streamID;
    }

    /**
     * Leaves out thirdPartyUserId and thirdPartyRemark. The token is printed in full.
     */
    @Override
    public String toString() {
        return "VoipItemInfo{" +
                "uid='" + uid + '\'' +
                ", status=" + status +
                ", token='" + token + '\'' +
                ", name='" + name + '\'' +
                ", chatRoomId='" + chatRoomId + '\'' +
                ", roomDev='" + roomDev + '\'' +
                ", sid='" + sid + '\'' +
                ", yushiLoginName='" + yushiLoginName + '\'' +
                ", markType='" + markType + '\'' +
                ", roomUid='" + roomUid + '\'' +
                ", device=" + device +
                ", joinTime=" + joinTime +
                ", applyTime=" + applyTime +
                ", headImgUrl='" + headImgUrl + '\'' +
                ", audioStatus=" + audioStatus +
                ", videoStatus=" + videoStatus +
                ", streamID='" + streamID + '\'' +
                '}';
    }
}
