/*
 * Chat message that adds a Content body, with a getter and setter, to the common fields it
 * inherits from PublicChatBean.
 */
package com.gensee.cloudsdk.entity.chat;

import com.gensee.cloudsdk.http.bean.chat.Content;
import com.gensee.cloudsdk.http.bean.chat.PublicChatBean;

/**
 * 聊天消息
 */
public class GSChatMsg extends PublicChatBean {
    private Content content;

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }
}
