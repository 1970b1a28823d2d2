/*
 * Holds one user's online-time figures in one session: the user and session identifiers plus four
 * long time values. Accessors store and return values unchanged, and toString prints all seven
 * fields.
 */
package com.gensee.cloudsdk.http.bean.user;

/**
 *  描述 ：查询用户在线时长
 */

public class UserOnlineTime {

    /**
     * userId is the only field that can be null; every other field starts at 0.
     */
    private String userId;
    /**
     * webcastId is a long here but an int in CloudUser, so matching the two widens the int, and
     * values above Integer.MAX_VALUE fit only here.
     */
    private long webcastId;
    private long confId;
    /**
     * Units are not fixed here, and no relation among the four time values is computed or checked.
     */
    private long onlineTimeSum;
    private long historicalOnlineTime;
    private long systemTime;
    private long userLastJoinTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getWebcastId() {
        return webcastId;
    }

    public void setWebcastId(long webcastId) {
        this.webcastId = webcastId;
    }

    public long getConfId() {
        return confId;
    }

    public void setConfId(long confId) {
        this.confId = confId;
    }

    public long getOnlineTimeSum() {
        return onlineTimeSum;
    }

    public void setOnlineTimeSum(long onlineTimeSum) {
        this.onlineTimeSum = onlineTimeSum;
    }

    public long getHistoricalOnlineTime() {
        return historicalOnlineTime;
    }

    public void setHistoricalOnlineTime(long historicalOnlineTime) {
        this.historicalOnlineTime = historicalOnlineTime;
    }

    public long getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(long systemTime) {
        this.systemTime = systemTime;
    }

    public long getUserLastJoinTime() {
        return userLastJoinTime;
    }

    public void setUserLastJoinTime(long userLastJoinTime) {
        this.userLastJoinTime = userLastJoinTime;
    }

    @Override
    public String toString() {
        return "UserOnlineTime{" +
                "userId='" + userId + '\'' +
                ", webcastId=" + webcastId +
                ", confId=" + confId +
                ", onlineTimeSum=" + onlineTimeSum +
                ", historicalOnlineTime=" + historicalOnlineTime +
                ", systemTime=" + systemTime +
                ", userLastJoinTime=" + userLastJoinTime +
                '}';
    }
}
