/*
 * Declares the public chat operations of a live session. The history and audit-list fetches report
 * through a ChatHistoryCallback, while every other operation returns nothing. GSChatImpl is the
 * implementation shown here.
 */
package com.gensee.cloudsdk.chat;

import com.gensee.cloudsdk.entity.GSAudience;
import com.gensee.cloudsdk.entity.chat.GSChatMsg;
import com.gensee.cloudsdk.http.callback.ChatHistoryCallback;

import java.util.List;

import org.json.JSONObject;

public interface IGSChatApi {

    // 获取公聊历史
    void getChatHistory(int topSize, String minObjectId, ChatHistoryCallback callback);

    // 聊天
    void chat(String content);

    // 撤回聊天
    void chatRecall(String msgId);

    // 引用回复
    void chatReply(GSChatMsg quote, String replayContent);


    // 禁言
    void setChatEnable(boolean enable);

    // 开关审核
    void setAuditEnable(boolean enable);

    // 获取未审核公聊消息
    void getChatAuditList(int topSize, ChatHistoryCallback callback);


    // 审核公聊消息
    void chatAudit(List<GSChatMsg> msgs, boolean isAudit);

    // 删除公聊消息
    void chatDelete(List<GSChatMsg> msgs, boolean isBlack);

    // 删除用户所有公聊
    void chatDelete(GSAudience audience);

    // 公聊消息 高亮
    void chatHighLight(GSChatMsg msg, boolean isHighLight);

    // 公聊消息 置顶
    void chatTop(GSChatMsg msg, boolean isTop);

    //发送自定义消息
    void sendExtraMessage(JSONObject msg);

    /**
     * Mutes per audience member: the list and the flag travel together in one MuteAudienceParam,
     * unlike the room-wide setChatEnable(boolean).
     */
    void setChatEnable(List<GSAudience> audiences, boolean mute);
}
