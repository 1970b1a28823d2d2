/*
 * Password-check request holding a type, a live room id, a pass code and a special guest id, all
 * set through setters. Its clone makes a field-by-field shallow copy, so a caller can change one
 * copy's fields without touching the source.
 */
package com.gensee.cloudsdk.entity.joinparam;

/**
 * 密码校验请求：类型、直播间、口令和特殊嘉宾 id
 */
public class GSPWDCheck implements Cloneable {
    private int type;
    private String webcastId;
    private String passCode;
    private String specialGuestId;

    @Override
    public GSPWDCheck clone() {
        try {
            return (GSPWDCheck) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWebcastId(String webcastId) {
        this.webcastId = webcastId;
    }

    public String getPassCode() {
        return passCode;
    }

    public void setPassCode(String passCode) {
        this.passCode = passCode;
    }

    public void setSpecialGuestId(String specialGuestId) {
        this.specialGuestId = specialGuestId;
    }
}
