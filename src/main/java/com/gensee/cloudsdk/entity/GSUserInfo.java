/*
 * Represents one conference user: a mutable bean of identity, role, device, timing and audio/video
 * stream state. It is built either empty or from a conference Participant, whose numeric type and
 * platform are turned into a role code from GSLiveEvent.YBUserRole. Several fields are public as
 * well as having setters, so callers can change them directly and skip the setters. toString lists
 * every field for logging.
 */
package com.gensee.cloudsdk.entity;

import com.calvovex.owt.conference.Participant;
import com.calvovex.rtc.bean.StreamStatus;
import com.gensee.cloudsdk.core.GSLiveEvent;

public class GSUserInfo {
    public static final String MAIN_CONTROL_AUTH = "main_control";
    public static final String SHOW_AUTH = "show";
    private String cid;           /**< 用户cid */
    private String userId;           /**< 用户id */
    private String thirdPartyUserId;          /**< 第三方人员编号 */
    private String thirdPartyRemark;         /**< 第三方人员备注 */
    private long lastJoinTime;              /**< 加入时间 */
    private long onlineTimeSum;            /**< 在线时长 */
    private int role;           /**< 用户角色 */
    private int device;         /**< 设备 */
    private String nickName;         /**< 用户昵称 */
    private String headImgUrl;       /**< 头像 */
    /**
     * Public like the other stream fields below, so direct writes and setter calls both change the
     * same value.
     */
    public StreamStatus audioStatus; /**< 音频状态 */
    public StreamStatus videoStatus; /**< 视频状态 */
    public String streamID;
    public int audio;
    public int video;
    /**
     * Start as empty strings rather than null and have no getter or setter; neither constructor
     * fills them, so they keep "" until a caller writes them directly.
     */
    public String allPinyin = "";
    public String simplePinyin = "";

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    /**
     * Leaves every field at its Java default (null, 0) except the two pinyin strings, which stay
     * "".
     */
    public GSUserInfo(){

    }

    /**
     * Copies the Participant's audio, video, name, uid, cid, streamId and both stream statuses;
     * device, headImgUrl, the timing fields and the third-party fields are not set and stay at
     * their defaults. data must be non-null, because its fields are read straight away.
     */
    public GSUserInfo(Participant data){
        setAudio(data.audio);
        setVideo(data.video);
        setNickName(data.name);
        setUserId(data.uid);
        setCid(data.cid);
        setStreamID(data.streamId);
        setAudioStatus(data.audioStatus);
        setVideoStatus(data.videoStatus);
        // Role comes from data.type: 1 is guest, 2 is assistant, 3 is anchor. Type 0 counts as
        // audience only when the platform is exactly "Web_lianmai". Any other case, such as type 0
        // on another platform or type 4, becomes unknown.
        if(data.type == 1){
            setRole(GSLiveEvent.YBUserRole.YBUserRole_GUEST);
        }else if(data.type == 2){
            setRole(GSLiveEvent.YBUserRole.YBUserRole_ASSISTANT);
        }else if(data.type == 3){
            setRole(GSLiveEvent.YBUserRole.YBUserRole_ANCHOR);
        }else if(data.type == 0 && "Web_lianmai".equals(data.platform)){
            setRole(GSLiveEvent.YBUserRole.YBUserRole_AUDIENCE);
        }else {
            setRole(GSLiveEvent.YBUserRole.YBUserRole_UNKNOWN);
        }
    }

    public String getStreamID() {
        return streamID;
    }

    public void setStreamID(String streamID) {
        this.streamID = streamID;
    }

    public StreamStatus getVideoStatus() {
        return videoStatus;
    }

    public void setVideoStatus(StreamStatus videoStatus) {
        this.videoStatus = videoStatus;
    }

    public StreamStatus getAudioStatus() {
        return audioStatus;
    }

    public void setAudioStatus(StreamStatus audioStatus) {
        this.audioStatus = audioStatus;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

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

    public long getOnlineTimeSum() {
        return onlineTimeSum;
    }

    public void setOnlineTimeSum(long onlineTimeSum) {
        this.onlineTimeSum = onlineTimeSum;
    }

    public long getLastJoinTime() {
        return lastJoinTime;
    }

    public void setLastJoinTime(long lastJoinTime) {
        this.lastJoinTime = lastJoinTime;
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

    /**
     * Includes the pinyin fields and both stream statuses; a status appears through its own
     * toString, or as null.
     */
    @Override
    public String toString() {
        return "GSUserInfo{" +
                "userId='" + userId + '\'' +
                ", cid='" + cid + '\'' +
                ", thirdPartyUserId='" + thirdPartyUserId + '\'' +
                ", thirdPartyRemark='" + thirdPartyRemark + '\'' +
                ", lastJoinTime=" + lastJoinTime +
                ", onlineTimeSum=" + onlineTimeSum +
                ", role=" + role +
                ", device=" + device +
                ", nickName='" + nickName + '\'' +
                ", headImgUrl='" + headImgUrl + '\'' +
                ", audioStatus=" + audioStatus +
                ", videoStatus=" + videoStatus +
                ", streamID='" + streamID + '\'' +
                ", audio=" + audio +
                ", video=" + video +
                ", allPinyin='" + allPinyin + '\'' +
                ", simplePinyin='" + simplePinyin + '\'' +
                '}';
    }
}
