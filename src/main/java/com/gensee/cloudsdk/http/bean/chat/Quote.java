/*
 * Holds the message that a chat entry quotes: sender ids and name, text, image link and flag,
 * source string and message id, each set through a plain setter. getSpanChatContent turns
 * chatContent into a styled Spannable through GSEmojiUtil on first use and caches it.
 */
package com.gensee.cloudsdk.http.bean.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import com.gensee.cloudsdk.util.GSEmojiUtil;

/**
 * No equals or hashCode is declared, so comparisons go by object identity, including the quote
 * check in Content.equals.
 */
public class Quote {
    /* 用户id */
    private String uid;
    private String ucid;
    private String name;
    private String chatContent;
    private String imgUrl;
    private String from_dev;
    private boolean imgState;
    private String msgId;
    private Spannable spanChatContent;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUcid(String ucid) {
        this.ucid = ucid;
    }

    public String getUcid() {
        return ucid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setImgState(boolean imgState) {
        this.imgState = imgState;
    }

    public boolean getImgState() {
        return imgState;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setChatContent(String chatContent) {
        this.chatContent = chatContent;
    }

    public String getChatContent() {
        return chatContent;
    }

    public void setFrom_dev(String from_dev) {
        this.from_dev = from_dev;
    }

    public String getFrom_dev() {
        return from_dev;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    /**
     * Follows the same lazy rule as Content.getSpanBody. The span is built once, when the cache is
     * empty and chatContent is non-null, and setChatContent does not reset it. Otherwise a new
     * empty SpannableString is returned, never null.
     */
    public Spannable getSpanChatContent(Context context) {
        if (spanChatContent == null) {
            if (chatContent != null) {
                spanChatContent = GSEmojiUtil.getSpanWithDrawable(context, chatContent);
            }
        }
        return spanChatContent == null ? new SpannableString("") : spanChatContent;
    }
}
