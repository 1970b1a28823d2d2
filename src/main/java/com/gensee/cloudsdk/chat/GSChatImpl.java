/*
 * Carries public chat for a live room: plain text goes out as an ordinary chat-room message
 * through the RTM client, history and the audit queue come over HTTP, and recall, reply,
 * moderation, highlight, pinning and custom data become numbered command messages sent through the
 * inherited sendCmdMsg. Every path takes the chat room id from the login data held by the shared
 * delegate. Moderation toggles and the audit list act only when the delegate reports the local
 * user as anchor or assistant, and replies also allow guests.
 */
package com.gensee.cloudsdk.chat;

import android.util.Log;

import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;
import com.gensee.cloudsdk.entity.GSAudience;
import com.gensee.cloudsdk.entity.chat.GSChatMsg;
import com.gensee.cloudsdk.http.bean.chat.Content;
import com.gensee.cloudsdk.http.bean.chat.PublicChatBean;
import com.gensee.cloudsdk.http.bean.login.LoginResponseData;
import com.gensee.cloudsdk.http.callback.ChatHistoryCallback;
import com.gensee.cloudsdk.http.param.MuteAudienceParam;
import com.gensee.cloudsdk.util.GSEmojiUtil;
import com.gensee.cloudsdk.util.GSLog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calvovex.rtm.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creating an instance is enough to attach it, because the BaseModule constructor registers it
 * with the delegate.
 */
public class GSChatImpl extends BaseModule implements IGSChatApi {

    private static final String TAG = "GSChatImpl";

    public GSChatImpl(ILiveDelegate delegate) {
        super(delegate);
    }

    @Override
    public void getChatHistory(int topSize, String minObjectId, ChatHistoryCallback callback) {
        if (this.delegate.getData() == null) {
            GSLog.d(TAG, "getChatHistory() loginDataRes is null");
            return;
        }
        delegate.getHttpApi().getChatPublicList(this.delegate.getData().getChatRoomId(), topSize, minObjectId, new ChatHistoryCallback() {
            @Override
            public void onSuccess(List<GSChatMsg> list) {
                for (GSChatMsg msg : list) {
                    Content content = msg.getContent();
                    content.setBody(GSEmojiUtil.filterStrOfRichHtml(content.getBody()));
                }
                callback.onSuccess(list);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onFail(code, msg);
            }
        });
    }

    @Override
    public void chat(String content) {
        LoginResponseData data = this.delegate.getData();
        if (data != null) {
            Content toJsonContent = new Content();
            toJsonContent.setName(data.getNickName());
            toJsonContent.setBody(GSEmojiUtil.escapeStr(content));
            toJsonContent.setUid(data.getUserId());
            toJsonContent.setRoleName("");
            toJsonContent.setInfoFrom(1);
            toJsonContent.setRole(data.getRole());
            String chatJson = new Gson().toJson(toJsonContent);
            this.delegate.getRtmClient().sendMessageToChatRoom(data.getChatRoomId(), chatJson);
            Log.d(TAG, "chat() called with: chatRoomId = [" + data.getChatRoomId() + "] toJson = " + chatJson);
        } else {
            GSLog.w(TAG, "chat not join live");
        }
    }

    @Override
    public void chatRecall(String msgId) {
        try {
            JSONObject msgReq = new JSONObject();
            msgReq.put("id", msgId);
            JSONArray msgsArray = new JSONArray();
            msgsArray.put(msgReq);
            JSONObject data = new JSONObject();
            data.put("msgs", msgsArray);
            sendCmdMsg(1721, data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void chatReply(GSChatMsg quote, String replyContent) {
        if (delegate.isSelfAnchor() || delegate.isSelfAssistant() || delegate.isSelfGuest()) {
            LoginResponseData data = delegate.getData();
            if (data != null) {
                JsonObject quoteContentJson = new JsonObject();
                quoteContentJson.addProperty("name", quote.getContent().getName());
                quoteContentJson.addProperty("ucid", quote.getContent().getCid());
                quoteContentJson.addProperty("uid", quote.getContent().getUid());
                quoteContentJson.addProperty("imgState", quote.getContent().getImgState());
                quoteContentJson.addProperty("chatContent", quote.getContent().getBody());
                quoteContentJson.addProperty("from_dev", quote.getFrom_dev());
                quoteContentJson.addProperty("msgId", quote.getMid());
                quoteContentJson.addProperty("imgUrl", quote.getContent().getImgUrl());

                JsonObject contentJson = new JsonObject();
                contentJson.addProperty("role", data.getRole());
                contentJson.addProperty("name", data.getNickName());
                contentJson.addProperty("sendTime", System.currentTimeMillis());
                contentJson.addProperty("body", GSEmojiUtil.escapeStr(replyContent));
                contentJson.add("quote", quoteContentJson);
                sendCmdMsg(1701, contentJson.toString());
            }
        }
    }

    @Override
    public void setChatEnable(boolean enable) {
        if (delegate.isSelfAnchor() || delegate.isSelfAssistant()) {
            roomCtrl("silence", !enable ? 1 : 0);
        } else {
            GSLog.d(TAG, "setChatEnable role is error");
        }
    }

    @Override
    public void setAuditEnable(boolean enable) {
        if (delegate.isSelfAnchor() || delegate.isSelfAssistant()) {
            // Unlike setChatEnable, this flag maps directly, so true gives audit 1.
            roomCtrl("audit", enable ? 1 : 0);
        } else {
            GSLog.d(TAG, "setAuditEnable role is error");
        }
    }

    @Override
    public void getChatAuditList(int topSize, ChatHistoryCallback callback) {
        // For other roles no request is made and the callback is never called.
        if (delegate.isSelfAnchor() || delegate.isSelfAssistant()) {
            delegate.getHttpApi().getChatAuditList(delegate.getData().getChatRoomId(), topSize, callback);
        }
    }

    @Override
    public void chatAudit(List<GSChatMsg> msgs, boolean isAudit) {
        // audit_status is always 1 here; isAudit only decides whether all is added.
        ctrlChatMsg(1713, msgs, "audit_status", isAudit);
    }

    @Override
    public void chatDelete(List<GSChatMsg> msgs, boolean isBlack) {
        // isBlack only decides the all flag; no flag key is added.
        ctrlChatMsg(1715, msgs, null, isBlack);
    }

    @Override
    public void chatDelete(GSAudience audience) {
        GSChatMsg msg = new GSChatMsg();
        msg.setFrom_uid(audience.getUserId());
        msg.setFrom_cid(audience.getCid());
        msg.setFrom_dev(audience.getRoomDev());
        ArrayList<GSChatMsg> msgs = new ArrayList<>();
        msgs.add(msg);
        ctrlChatMsg(1715, msgs, null, true);
    }

    @Override
    public void chatHighLight(GSChatMsg msg, boolean isHighLight) {
        // Example: mid "m1" with true gives {"extra":{"highlight":{"m1":"open"}}}; with false,
        // null takes the place of "open".
        String jsonStr = String.format("{\"extra\":{\"highlight\":{\"%s\":%s}}}", msg.getMid(), isHighLight ? "\"open\"" : "null");
        sendCmdMsg(1627, jsonStr);
    }

    /*
        {"extra":{"top":{"chatMid":"{\"open\":true}"}}}
         */
    @Override
    public void chatTop(GSChatMsg msg, boolean isTop) {
        // When pinning, the value is itself a JSON string: mid "m1" gives
        // {"extra":{"top":{"m1":"{\"open\":true}"}}}.
        String jsonStr = String.format("{\"extra\":{\"top\":{\"%s\":\"{\\\"open\\\":%s}\"}}}", msg.getMid(), isTop + "");
        // String.format prints the null argument as null, giving {"extra":{"top":{"m1":null}}},
        // which is what is sent when isTop is false.
        String nullData = String.format("{\"extra\":{\"top\":{\"%s\":%s}}}", msg.getMid(), null);
        sendCmdMsg(1627, isTop ? jsonStr : nullData);
    }

    @Override
    public void sendExtraMessage(JSONObject msg) {
        // Shares command 1627 with highlight and top; the object's text sits under
        // extra.customer_data, and a null object becomes a JSON null.
        String jsonStr = String.format("{\"extra\":{\"customer_data\":%s}}", msg == null ? "null" : msg.toString());
        sendCmdMsg(1627, jsonStr);
    }

    /**
     * flagKey, when non-null, is set to 1; isAll adds "all":1. A null msgs omits the "msgs"
     * key. Any exception means nothing is sent.
     */
    private void ctrlChatMsg(int cmd, List<GSChatMsg> msgs, String flagKey, boolean isAll) {
        String json = null;
        try {
            JSONObject param = new JSONObject();
            if (flagKey != null) {
                param.put(flagKey, 1);
            }
            if (isAll) {
                param.put("all", 1);
            }

            // Example: chatAudit with one message and isAudit true yields audit_status 1, all 1
            // and a one-element msgs array.
            if (msgs != null) {
                JSONArray msgsParam = new JSONArray();
                // The loop variable has type PublicChatBean, so GSChatMsg must be assignable to
                // it; each entry takes the message id and the sender's cid, uid and device.
                for (PublicChatBean msg : msgs) {
                    JSONObject msgParam = new JSONObject();
                    msgParam.put("id", msg.getMid());
                    msgParam.put("from_cid", msg.getFrom_cid());// ucid
                    msgParam.put("from_uid", msg.getFrom_uid());// userId
                    msgParam.put("from_dev", msg.getFrom_dev());
                    msgsParam.put(msgParam);
                }
                param.put("msgs", msgsParam);
            }

            json = param.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (json != null) {
            GSLog.d(TAG, "roomCtrl 1617 json = " + json);
            sendCmdMsg(cmd, json);
        }
    }

    @Override
    public void setChatEnable(List<GSAudience> audienceList, boolean mute) {
        sendCmdMsg(1623,
                GsonUtil.INSTANCE.toJson(new MuteAudienceParam(audienceList, mute)));
    }
}
