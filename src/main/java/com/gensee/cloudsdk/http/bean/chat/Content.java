/*
 * Holds one chat message as plain fields: sender details, text, image flags, an optional quoted
 * message and gift data, each set and read through a setter/getter pair. The only derived value is
 * the styled body. getSpanBody builds a Spannable from body through GSEmojiUtil on first use and
 * keeps it in spanBody for later calls. equals and hashCode cover every field, the cached span
 * included. The quoted message is compared through Quote, which declares no equals of its own.
 */
package com.gensee.cloudsdk.http.bean.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import com.gensee.cloudsdk.util.GSEmojiUtil;

import java.util.Objects;

/**
 * Every field starts at its Java default (null, 0 or false) after the no-argument constructor, so
 * any reference field may be null when read. Because hashCode reads these mutable fields, changing
 * a field of a Content held in a HashSet, or used as a HashMap key, leaves it under a stale hash.
 */
public class Content {
    /* 昵称 */
    private String name;
    /* 用户id */
    private String uid;
    /* 消息内容 */
    private String body;
    /* 身份类型名称 */
    private String roleName;
    /* 图片链接 */
    private String imgUrl;
    private long sendTime;
    private int infoFrom;
    private String msgId;
    private boolean top;
    private boolean highlight;
    /* 是否显示图片，true：显示，false：不显示 */
    private boolean imgState;
    /* 角色id */
    private int role;
    private String headImgUrl;
    private String type;
    /**
     * Quote declares no equals, so equals below treats two quotes as equal only when both are the
     * same object or both are null.
     */
    private Quote quote;
    /**
     * Cache filled by getSpanBody. It stays null until that call, and setBody does not clear it.
     */
    private Spannable spanBody;

    private String giftId;
    private String effectId;
    private String cid;

    /* 事件类型 */
    private String event;
    /* 消息中昵称 */
    private String nickName;
    /* 礼物名称 */
    private String giftName;

    private String giftType;
    /* 礼物价格 */
    private String price;
    /* 礼物图片链接 */
    private String giftPicUrl;

    public Content() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setInfoFrom(int infoFrom) {
        this.infoFrom = infoFrom;
    }

    public int getInfoFrom() {
        return infoFrom;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean getTop() {
        return top;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public boolean getHighlight() {
        return highlight;
    }

    public void setImgState(boolean imgState) {
        this.imgState = imgState;
    }

    public boolean getImgState() {
        return imgState;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getRole() {
        return role;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public Quote getQuote() {
        return quote;
    }

    public void setQuote(Quote quote) {
        this.quote = quote;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    /**
     * isTop reads the same field as getTop, and isHighlight and isImgState likewise match
     * getHighlight and getImgState, so either name gives the same value.
     */
    public boolean isTop() {
        return top;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public boolean isImgState() {
        return imgState;
    }

    public String getGiftId() {
        return giftId;
    }

    public void setGiftId(String giftId) {
        this.giftId = giftId;
    }

    public String getEffectId() {
        return effectId;
    }

    public void setEffectId(String effectId) {
        this.effectId = effectId;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getGiftName() {
        return giftName;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
    }

    public String getGiftType() {
        return giftType;
    }

    public void setGiftType(String giftType) {
        this.giftType = giftType;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getGiftPicUrl() {
        return giftPicUrl;
    }

    public void setGiftPicUrl(String giftPicUrl) {
        this.giftPicUrl = giftPicUrl;
    }

    /**
     * Builds the span only when nothing is cached and body is non-null, then keeps it, so a later
     * setBody leaves the old span in place. Example: with body set, the first call builds and
     * stores span A, and a second call returns A without calling GSEmojiUtil again. With a null
     * body, or a null result from the util, nothing is cached. Each such call then returns a fresh
     * empty SpannableString, so callers never receive null.
     */
    public Spannable getSpanBody(Context context) {
        if (spanBody == null) {
            if (body != null) {
                spanBody = GSEmojiUtil.getSpanWithDrawable(context, body);
            }
        }
        return spanBody == null ? new SpannableString("") : spanBody;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Content content = (Content) o;
        // Primitives compare with == and references through Objects.equals, which counts two nulls
        // as equal. spanBody is part of the check. If one object has called getSpanBody and the
        // other has not, one side holds a span and the other null, so the result is false even
        // when every other field matches.
        return sendTime == content.sendTime && infoFrom == content.infoFrom && top == content.top && highlight == content.highlight && imgState == content.imgState && role == content.role && Objects.equals(name, content.name) && Objects.equals(uid, content.uid) && Objects.equals(body, content.body) && Objects.equals(roleName, content.roleName) && Objects.equals(imgUrl, content.imgUrl) && Objects.equals(msgId, content.msgId) && Objects.equals(headImgUrl, content.headImgUrl) && Objects.equals(type, content.type) && Objects.equals(spanBody, content.spanBody) && Objects.equals(quote, content.quote) && Objects.equals(giftId, content.giftId) && Objects.equals(effectId, content.effectId) && Objects.equals(cid, content.cid) && Objects.equals(event, content.event) && Objects.equals(nickName, content.nickName) && Objects.equals(giftName, content.giftName) && Objects.equals(giftType, content.giftType) && Objects.equals(price, content.price) && Objects.equals(giftPicUrl, content.giftPicUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same 25 fields that equals compares, so equal objects get equal hashes;
        // Objects.hash boxes the primitives. The value changes whenever any field changes,
        // including the first getSpanBody call that fills spanBody.
        return Objects.hash(name, uid, body, roleName, imgUrl, sendTime, infoFrom, msgId, top, highlight, imgState, role, headImgUrl, type, spanBody, quote, giftId, effectId, cid, event, nickName, giftName, giftType, price, giftPicUrl);
    }
}
