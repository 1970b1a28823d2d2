/*
 * Carries one participant's profile and session data as a plain mutable bean: identifiers, device
 * and network details, role, silence flag and join timing, each with a getter and setter. The one
 * derived value is getUserJoinTime, which subtracts lastJoinTime from the current clock on every
 * call instead of storing anything. toString builds a debug line from most fields but leaves out
 * the two third-party fields.
 */
package com.gensee.cloudsdk.entity;

import java.util.List;

/**
 * @brief 参会者信息
 */
public class GSAudience {

    /**
     * Stored and returned as the same list reference; the getter and setter use the raw List type,
     * so callers get no element-type checking when reading or writing it.
     */
    private List<String> authList;
    private String browserName;
    private String cid;
    private int device;
    private String deviceType;
    private String headImgUrl;
    private String ip;
    private String isp;
    private String nickName;
    private int role;
    private String roomDev;
    private String roomUid;
    private long sortId;
    private String systemType;
    private String userId;
    /**
     * Defaults to false; exposed through getSilence rather than an is-prefixed getter.
     */
    private boolean silence;
    private long lastJoinTime;              /**< 加入时间 */
    private long onlineTimeSum;            /**< 在线时长 */
    private String thirdPartyUserId;          /**< 第三方人员编号 */
    private String thirdPartyRemark;         /**< 第三方人员备注 */

    public List getAuthList() {
        return authList;
    }

    public void setAuthList(List authList) {
        this.authList = authList;
    }

    public String getBrowserName() {
        return browserName;
    }

    public void setBrowserName(String browserName) {
        this.browserName = browserName;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getRoomDev() {
        return roomDev;
    }

    public void setRoomDev(String roomDev) {
        this.roomDev = roomDev;
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public long getSortId() {
        return sortId;
    }

    public void setSortId(long sortId) {
        this.sortId = sortId;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean getSilence() {
        return silence;
    }

    public void setSilence(boolean silence) {
        this.silence = silence;
    }

    /**
     * Recomputed on each call as current time minus lastJoinTime, so two calls return different
     * values. It is an elapsed time only if lastJoinTime is in epoch milliseconds, the unit
     * System.currentTimeMillis uses. Example: now = 1,000,000 and lastJoinTime = 400,000 gives
     * "600000"; if lastJoinTime was never set (0) the result is the full current epoch millisecond
     * count.
     */
    public String getUserJoinTime() {
        long currentTime = System.currentTimeMillis();
        long userJoinTime = currentTime - lastJoinTime;
        // Concatenating with an empty string turns the long into its decimal text, with a leading
        // minus if lastJoinTime lies in the future.
        return userJoinTime + "";
    }

    public long getLastJoinTime() {
        return lastJoinTime;
    }

    public void setLastJoinTime(long lastJoinTime) {
        this.lastJoinTime = lastJoinTime;
    }

    public long getOnlineTimeSum() {
        return onlineTimeSum;
    }

    public void setOnlineTimeSum(long onlineTimeSum) {
        this.onlineTimeSum = onlineTimeSum;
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
     * Lists most fields except thirdPartyUserId and thirdPartyRemark, and prints null fields as
     * the text null.
     */
    @Override
    public String toString() {
        return "GSAudience{" +
                "lastJoinTime=" + lastJoinTime +
                ", onlineTimeSum=" + onlineTimeSum +
                ", authList=" + authList +
                ", browserName='" + browserName + '\'' +
                ", cid='" + cid + '\'' +
                ", device=" + device +
                ", deviceType='" + deviceType + '\'' +
                ", headImgUrl='" + headImgUrl + '\'' +
                ", ip='" + ip + '\'' +
                ", isp='" + isp + '\'' +
                ", nickName='" + nickName + '\'' +
                ", role=" + role +
                ", roomDev='" + roomDev + '\'' +
                ", roomUid='" + roomUid + '\'' +
                ", sortId=" + sortId +
                ", systemType='" + systemType + '\'' +
                ", userId='" + userId + '\'' +
                ", silence=" + silence +
                '}';
    }
}
