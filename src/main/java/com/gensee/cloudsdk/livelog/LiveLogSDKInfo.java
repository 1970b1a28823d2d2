/*
 * Holds four session identifiers as a mutable bean. Every getter turns an unset (null) field into
 * an empty string, so callers can concatenate or compare the values without null checks.
 */
package com.gensee.cloudsdk.livelog;

public class LiveLogSDKInfo {
    private String userName;
    private String webcastId;
    private String cid;
    private String uid;

    public String getUserName() {
        return userName == null ? "" : userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getWebcastId() {
        return webcastId == null ? "" : webcastId;
    }

    public void setWebcastId(String webcastId) {
        this.webcastId = webcastId;
    }

    public String getCid() {
        return cid == null ? "" : cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getUid() {
        return uid == null ? "" : uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        // Builds the text from the raw fields rather than the getters, so an unset field prints as
        // null here, not as an empty string.
        return "LiveLogSDKInfo{" +
                "userName='" + userName + '\'' +
                ", webcastId='" + webcastId + '\'' +
                ", cid='" + cid + '\'' +
                ", uid='" + uid + '\'' +
                '}';
    }
}
