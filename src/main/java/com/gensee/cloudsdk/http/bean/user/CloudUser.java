/*
 * Describes one participant in a session: identifiers (id, uid, cid, userId), session numbers
 * (confId, webcastId), join and leave times, role codes, device and network details, a mute code
 * and a permission list. All members are plain getters and setters that store and return values
 * unchanged, and toString builds a single-line dump.
 */
package com.gensee.cloudsdk.http.bean.user;

import java.util.List;

public class CloudUser {

    /**
     * Three separate identifiers are kept and none is derived from another; callers pick which one
     * to match on.
     */
    private int id;
    private String uid;
    private String cid;

    /**
     * Join and leave times are stored as int, unlike confId which is a long; a new instance holds
     * 0 for both.
     */
    private int joinTimestamp;
    private int leaveTimestamp;

    /**
     * 角色 0=管理员、1=讲师、2=助教、3=观众
     */
    private int role;

    /**
     * A fresh instance holds 0 here, which is outside the listed device codes, so 0 can only come
     * from an unset field or a value beyond that list.
     */
    private int device;//设备 1:PC 2:Android 3:IOS 4:WEB
    private long confId;

    private String nickName;
    private String ip;
    private int webcastId;
    private int type;

    /**
     * opType numbers roles differently from role: an assistant is 2 in role but 3 in opType, and 1
     * is host in opType but lecturer in role, so the two codes must not be compared directly.
     */
    private int opType;//程序的角色地位，主持人为1，助教为3，嘉宾为5，观众为2
    /**
     * getUserId returns the stored value as is, null if never set; no fallback to uid is applied
     * in this class.
     */
    private String userId;//记录设置的第三方ID，不能更新。如果没有设置userId则显示uid

    private String roomUid;//用户当前的房间号
    private String roomDev;//用于标识你用的什么设备进房间学习，默认可以写入3个值  web/tablet/handset
    /**
     * Both fields are null on a new instance; the defaults named in their comments are not filled
     * in by this class.
     */
    private String markType;//学习进度统计标识，默认值user
    private String markId;//学习进度统计标识值，默认为用户的userId

    private int sortId;// 列表排序ID
    /**
     * setAuthList keeps the given list reference and getAuthList returns it, so changes made
     * through either side are seen by the other; it may also be null.
     */
    private List<String> authList;// 权限列表
    /**
     * A new instance holds 0, which is neither 1 nor 2, so a check for 2 treats an unset user as
     * not allowed while a check for 1 treats the same user as not muted.
     */
    private int silence;// 是否禁言 1 禁言 2 允许

    private String deviceType;//设备类型（iphone、iphonem 、androidpad、androidphone）例如：androidpad
    private String browserName;//浏览器名称（谷歌 、ie ）例如：ie
    private String isp;//运营商（中国移动、中国联通、中国电信）例如：中国移动
    private String headImgUrl;

    public void setSilence(int silence) {
        this.silence = silence;
    }

    public int getSilence() {
        return silence;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return this.uid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCid() {
        return this.cid;
    }

    public void setJoinTimestamp(int joinTimestamp) {
        this.joinTimestamp = joinTimestamp;
    }

    public int getJoinTimestamp() {
        return this.joinTimestamp;
    }

    public void setLeaveTimestamp(int leaveTimestamp) {
        this.leaveTimestamp = leaveTimestamp;
    }

    public int getLeaveTimestamp() {
        return this.leaveTimestamp;
    }

    public void setConfId(long confId) {
        this.confId = confId;
    }

    public long getConfId() {
        return this.confId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNickName() {
        return this.nickName;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return this.ip;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getRole() {
        return this.role;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public int getDevice() {
        return this.device;
    }

    public void setWebcastId(int webcastId) {
        this.webcastId = webcastId;
    }

    public int getWebcastId() {
        return this.webcastId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }

    public int getOpType() {
        return this.opType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public String getRoomUid() {
        return this.roomUid;
    }

    public void setRoomDev(String roomDev) {
        this.roomDev = roomDev;
    }

    public String getRoomDev() {
        return this.roomDev;
    }

    public void setMarkType(String markType) {
        this.markType = markType;
    }

    public String getMarkType() {
        return this.markType;
    }

    public void setMarkId(String markId) {
        this.markId = markId;
    }

    public String getMarkId() {
        return this.markId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public int getSortId() {
        return sortId;
    }

    public void setAuthList(List<String> authList) {
        this.authList = authList;
    }

    public List<String> getAuthList() {
        return authList;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setBrowserName(String browserName) {
        this.browserName = browserName;
    }

    public String getBrowserName() {
        return browserName;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getIsp() {
        return isp;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }


    /**
     * String values are quoted while numbers and the list print bare; authList uses List.toString,
     * so two entries a and b show as [a, b].
     */
    @Override
    public String toString() {
        return "CloudUser{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", cid='" + cid + '\'' +
                ", joinTimestamp=" + joinTimestamp +
                ", leaveTimestamp=" + leaveTimestamp +
                ", confId=" + confId +
                ", nickName='" + nickName + '\'' +
                ", ip='" + ip + '\'' +
                ", role=" + role +
                ", device=" + device +
                ", webcastId=" + webcastId +
                ", type=" + type +
                ", opType=" + opType +
                ", userId='" + userId + '\'' +
                ", roomUid='" + roomUid + '\'' +
                ", roomDev='" + roomDev + '\'' +
                ", markType='" + markType + '\'' +
                ", markId='" + markId + '\'' +
                ", sortId=" + sortId +
                ", authList=" + authList +
                ", deviceType='" + deviceType + '\'' +
                ", browserName=" + browserName +
                ", isp='" + isp + '\'' +
                ", headImgUrl='" + headImgUrl + '\'' +
                '}';
    }
}
