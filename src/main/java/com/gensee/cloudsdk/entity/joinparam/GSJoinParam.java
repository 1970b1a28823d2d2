/*
 * Holds the parameters a client supplies to join a webcast, as a serializable, cloneable bean.
 * Some getters return adjusted values rather than the raw field. getNickName creates and stores a
 * random guest name when none is set, while getRealNickName returns the raw value.
 * getSpecialGuestId turns null into "". getCCJoinGroupPasscode falls back to passCode. clone gives
 * a field-by-field copy.
 */
package com.gensee.cloudsdk.entity.joinparam;

import java.io.Serializable;
import java.util.Random;

public class GSJoinParam implements Serializable,Cloneable{

    private String webcastId;//演示Id
    private String nickName;//参会者的昵称
    /**
     * type and jointype default to 0 and liveType to 1; no code here checks which values are
     * allowed.
     */
    private int type = 0;//类型
    private int liveType = 1;
    private String sid;//学员口令验证，如无则为空。
    private String smsCode;
    private String email;
    private String phoneNumber;
    private String headImgUrl;
    private String thirdPartyUserId;//开放式集成二开用户id，标识用户
    private String thirdPartyRemark;
    private String sign;  //请求参数签名

    private int jointype = 0;
    /**
     * Both codes start as "" instead of null, but their setters accept null, so the getters below
     * still check for it.
     */
    private String ccJoinGroupPasscode = "";
    private String passCode = "";
    private String specialGuestId;//特殊嘉宾ID


    public String getWebcastId() {
        return webcastId;
    }

    public void setWebcastId(String webcastId) {
        this.webcastId = webcastId;
    }

    /**
     * Because the generated name is written back to the field, later calls, getRealNickName and
     * toString all see the same guest name instead of a new one each time.
     */
    public String getNickName() {
        //昵称为空时生成带五位随机数字的游客昵称
        if(nickName == null|| "".equals(nickName)){
            // A new Random is made on each call that needs a name; the five nextInt(10) draws each
            // give 0 to 9. Example: draws 3,0,7,1,9 format as 游客30719, always five digits since
            // each one prints as a single character.
            Random random = new Random();
            int m = random.nextInt(10);
            int n = random.nextInt(10);
            int p = random.nextInt(10);
            int j = random.nextInt(10);
            int k = random.nextInt(10);
            nickName = String.format("游客%d%d%d%d%d",m,n,p,j,k);
        }

        return nickName;
    }

    //获取实际 值
    public String getRealNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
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

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public int getLiveType() {
        return liveType;
    }

    public void setLiveType(int liveType) {
        this.liveType = liveType;
    }

    public int getJointype() {
        return jointype;
    }

    public void setJointype(int jointype) {
        this.jointype = jointype;
    }

    public String getPassCode() {
        return passCode;
    }

    public void setPassCode(String passCode) {
        this.passCode = passCode;
    }

    /**
     * Null becomes "" so callers can append or compare without a null check; a value that was set
     * is returned unchanged.
     */
    public String getSpecialGuestId() {
        if (specialGuestId == null) {
            return "";
        }
        return specialGuestId;
    }

    public void setSpecialGuestId(String specialGuestId) {
        this.specialGuestId = specialGuestId;
    }



    public void setCcJoinGroupPasscode(String ccJoinGroupPasscode) {
        this.ccJoinGroupPasscode = ccJoinGroupPasscode;
    }

    /**
     * If ccJoinGroupPasscode is null or empty, passCode is returned instead, and if that is null
     * too, "". Example: ccJoinGroupPasscode = "" and passCode = "abc" returns "abc";
     * ccJoinGroupPasscode = "x" returns "x" whatever passCode is.
     */
    public String getCCJoinGroupPasscode(){
        if(ccJoinGroupPasscode == null || "".equals(ccJoinGroupPasscode)){
            if(passCode != null)
                return passCode;
            else
                return "";
        }

        return ccJoinGroupPasscode;

    }

    /**
     * super.clone copies every field value into a new instance. The fields are Strings and
     * primitives, so the copy can be changed through its setters without affecting the original.
     * Since the class implements Cloneable, Object.clone does not throw here; the catch branch
     * would give a fresh default instance instead.
     */
    @Override
    public GSJoinParam clone() {
        GSJoinParam joinParam = null;
        try {
            joinParam = (GSJoinParam)super.clone();
        } catch(CloneNotSupportedException e) {
            e.printStackTrace();
            joinParam = new GSJoinParam();
        }
        return joinParam;
    }

    /**
     * Shows only webcastId and the raw nickName field, so before getNickName has run an unset name
     * prints as null.
     */
    @Override
    public String toString() {
        return "GSJoinParam{" +
                "webcastId='" + webcastId + '\'' +
                ", nickName='" + nickName + '\'' +
                '}';
    }
}
