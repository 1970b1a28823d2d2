package com.gensee.cloudsdk.callback;

import com.gensee.cloudsdk.entity.chat.GSChatMsg;

import java.util.List;

import org.json.JSONObject;

/**
 * 聊天事件回调
 *
 */

public interface GSChatEvent {

    /**
     * 消息删除
     * @param id
     */
    void onMsgDelete(String id);

    /**
     * 新消息
     * @param msg
     */
    void onChatMsg(GSChatMsg msg);

    /**
     * 打开、关闭聊天区
     * @param isEnable
     */
    void onChatEnable(boolean isEnable);

    /**
     * 单人禁言解禁
     * @param userId
     */
    void onUserChatEnable(String userId, boolean isEnable);

    /**
     * 擦出某个人的所有消息
     * @param userId
     */
    void onMsgDeleteByUserId(String userId);

    /**
     * 审核消息
     * @param list
     */
    void onChatVerify(List<GSChatMsg> list);

    /**
     * 审核通过消息
     * @param list
     */
    void onChatVerifyPass(List<GSChatMsg> list);


    /**
     * 聊天扩展消息
     * @param extra
     */
    void onExtraMessage(JSONObject extra);

    /**
     * 审核聊天开关
     * @param isAudit
     */
    void onChatAudit(boolean isAudit);

    /**
     * Only the message id is given, the same as in onMsgDelete.
     */
    void onMsgRecall(String id);

    /**
     * The boolean carries the new state, so one callback both sets and clears highlighting.
     */
    void onHighlight(String id, boolean highlight);

    /**
     * istop carries the new top state for the message id, in either direction.
     */
    void onMsgTop(String id, boolean istop);
}
