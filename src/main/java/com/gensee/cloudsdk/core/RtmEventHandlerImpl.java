package com.gensee.cloudsdk.core;

import android.text.TextUtils;

import com.gensee.ccevent.ICCDocEvent;
import com.gensee.cloudsdk.callback.GSAnswerSheetEvent;
import com.gensee.cloudsdk.callback.GSAudioEvent;
import com.gensee.cloudsdk.callback.GSChatEvent;
import com.gensee.cloudsdk.callback.GSCountDownEvent;
import com.gensee.cloudsdk.callback.GSGiftEvent;
import com.gensee.cloudsdk.callback.GSGoodEvent;
import com.gensee.cloudsdk.callback.GSPaperEvent;
import com.gensee.cloudsdk.callback.GSPraiseEvent;
import com.gensee.cloudsdk.callback.GSRaffleEvent;
import com.gensee.cloudsdk.callback.GSRollCallEvent;
import com.gensee.cloudsdk.callback.GSVideoEvent;
import com.gensee.cloudsdk.core.mic.GSAudioTalk;
import com.gensee.cloudsdk.core.mic.VoipReplyMsg;
import com.gensee.cloudsdk.entity.GSAudience;
import com.gensee.cloudsdk.entity.GSBrocadMsg;
import com.gensee.cloudsdk.entity.GSGiftInfo;
import com.gensee.cloudsdk.entity.GSGoodInfo;
import com.gensee.cloudsdk.entity.GSPushStreamMsg;
import com.gensee.cloudsdk.entity.GSRollCall;
import com.gensee.cloudsdk.entity.GSUserInfo;
import com.gensee.cloudsdk.entity.RtcAudioExtrapolationNotify;
import com.gensee.cloudsdk.entity.answersheet.GSAnswerSheet;
import com.gensee.cloudsdk.entity.chat.GSChatMsg;
import com.gensee.cloudsdk.entity.lod.LodPlayInfo;
import com.gensee.cloudsdk.entity.raffle.GSRaffle;
import com.gensee.cloudsdk.http.LiveInnerCallback;
import com.gensee.cloudsdk.http.bean.chat.Content;
import com.gensee.cloudsdk.http.bean.countdown.CountdownInfo;
import com.gensee.cloudsdk.http.bean.login.pullstream.PullStreamUrl;
import com.gensee.cloudsdk.http.param.MuteAudienceParam;
import com.gensee.cloudsdk.lod.ICCLodEvent;
import com.gensee.cloudsdk.operation.IYsRoomCallback;
import com.gensee.cloudsdk.pushstream.GSPushStreamEvent;
import com.gensee.cloudsdk.util.GSCallbackUtil;
import com.gensee.cloudsdk.util.GSEmojiUtil;
import com.gensee.cloudsdk.util.GSLog;
import com.gensee.cloudsdk.util.GSONUtil;
import com.gensee.cloudsdk.voip.VoipEvent;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calvovex.adapter.group.StUser;
import com.calvovex.adapter.jnipack.jniclass.DevNotify;
import com.calvovex.adapter.msgdefine.MsgStruct;
import com.calvovex.rtm.bean.GroupUserBaseInfo;
import com.calvovex.rtm.bean.InviteRejectReason;
import com.calvovex.rtm.bean.MessageStatus;
import com.calvovex.rtm.bean.RoomOwnerChangeReason;
import com.calvovex.rtm.bean.RoomPermission;
import com.calvovex.rtm.bean.RoomUserPermission;
import com.calvovex.rtm.listeners.IRtmEventHandler;
import com.calvovex.rtm.util.GsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives RTM connection, room and chat callbacks, parses their JSON payloads and dispatches them
 * to listeners registered through the setters. Most listeners may be unset, and most branches drop
 * the event when theirs is null.
 */
public class RtmEventHandlerImpl implements IRtmEventHandler {

    private static final String TAG = "RtmEventHandlerImpl";
    private static final String KEY_PRAISE_COUNT = "praiseCount";
    private static final String EVENT_PRAISE = "praise";
    private static final String EVENT_AUDIENCE_NAME_MODIFY = "all_conf_user_name_modify";
    private static final java.lang.String EVENT_GIFT = "giftEvent";
    private static final java.lang.String EVENT_GOODS_MANAGEMENT = "goodsManagement"; // 商品管理
    private static final java.lang.String EVENT_VOIP_STATUS = "voip_is_join_status";
    private static final String EVENT_VOIP_UPDATE_STATUS = "voip_is_update_status";
    private static final String EVENT_VOIP_GUANBI_MAI = "voIpReplyAside";
    private static final String EVENT_VOIP_REPLAY_OWNER = "voIPReplyOwner";
    private static final String EVENT_SINGNAL_MESSAGE = "signal_message";
    private static final String EVENT_COUNT_CONFIG_CHANGE = "user_count_config_change";// 在线人数配置改变

    private GSVideoEvent videoEvent;
    private  GSAudioEvent audioEvent;
    private GSAudioTalk audioTalk;
    private GSRollCallEvent rollCallEvent;
    private GSRaffleEvent raffleEvent;
    private List<ICCDocEvent> docEvents;
    private GSLiveEvent liveEvent;
    private LiveInnerCallback liveInnerCallback;
    private GSPushStreamEvent pushStreamEvent;
    private ICCLodEvent lodEvent;
    private IYsRoomCallback ysRoomCallback;

    private static final String EVENT_ROLLCALL_STATE = "rollcall/state";// 签到的注册
    private static final String EVENT_ROLLCALL_STATISTICS = "rollcall/statistics";// 签到结果统计

    private static final String EVENT_RAFFLE = "raffle"; // 抽奖开始
    private static final String EVENT_RAFFLE_WINNER = "raffle/winner"; // 抽奖结果
    private static final String KEY_RAFFLE_TITLE = "title";

    private static final java.lang.String EVENT_ALL_WHITE_BOARD_DATA = "all_white_board_data";
    private static final java.lang.String EVENT_CLOUD_WEBCAST_SHARE_DATA = "cloud_webcast_share_data";
    private static final java.lang.String EVENT_ALL_DOC_SHARE_DATA = "all_doc_share_data";

    private GSGiftEvent giftEvent;
    private GSCountDownEvent countDownEvent;
    private GSGoodEvent goodEvent;
    protected GSAnswerSheetEvent answerSheetEvent;
    private GSPaperEvent paperEvent;
    private GSPraiseEvent praiseEvent;
    private GSChatEvent chatEvent; // 作用于chat事件，信任管理



    // 外部事件
    private static final java.lang.String EVENT_RECORD_START = "monitor_recordStart"; // 音视频开始录制
    private static final java.lang.String EVENT_USER_STATE = "user_state";
    private static final java.lang.String EVENT_USER_COUNT = "all_user_online_count"; // 在线人数事件
    private static final String EVENT_LIVESTATUS = "liveStatus";
    private static final String EVENT_ASSISTANT_USER_JOIN_LEAVE_STATE = "assistant_user_join_leave_state";
    private static final String EVENT_AUDIENCE_USER_JOIN_LEAVE_STATE = "all_user_join_leave_state";
    private static final java.lang.String EVENT_PAPER_STATE = "paper/state";
    private static final String EVENT_PUSH_STREAM_STATUS = "pushStreamStatus";
    private static final String EVENT_NOTICE = "notice/state";
    private static final String AUDIENCE_MAIN_LAYOUT = "audience_main_layout";
    private static final String EVENT_AGREE_LIANMAI = "agree_lianmai";
    private static final String EVENT_RTC_AUDIO_EXTRAPOLATION = "rtc_audio_extrapolation";
    private static final java.lang.String EVENT_ASSISTANT_USER_ONLINE_STATE = "assistant_user_online_user_count";
    private static final java.lang.String EVENT_LIVEONDEMAND_VOICE_ENABLE_CHANGE = "liveondemand_voice_enable_change"; // 回看语音状态改变

    private static final java.lang.String EVENT_ANSWER_SHEET = "answersheet";
    private static final java.lang.String EVENT_ANSWER_SHEET_SUBMIT = "answersheet/submit";
    private static final java.lang.String EVENT_ANSWER_SHEET_PUSH = "answersheet/push";
    private static final java.lang.String KEY_CONF_ANSWER_SHEET_ID = "confAnswerSheetId";
    private static final java.lang.String KEY_STATE = "state";
    private static final java.lang.String KEY_PAPER_ID = "id";
    private static final java.lang.String KEY_ANSWER_SHEET_RESULT_PUSH = "questionResultPushVO";
    private static final String EVENT_voIPReply = "voIPReply";
    /**
     * Set by the first onDisconnected and cleared by the next onConnected. It records whether the
     * current connection follows a disconnect.
     */
    private boolean isDisconnect;

    public RtmEventHandlerImpl() {}

    public void setYsRoomCallback(IYsRoomCallback ysRoomCallback) {
        this.ysRoomCallback = ysRoomCallback;
    }

    public void setPushStreamEvent(GSPushStreamEvent pushStreamEvent) {
        this.pushStreamEvent = pushStreamEvent;
    }

    public void setLodEvent(ICCLodEvent lodEvent) {
        this.lodEvent = lodEvent;
    }

    public void setLiveInnerCallback(LiveInnerCallback liveInnerCallback) {
        this.liveInnerCallback = liveInnerCallback;
    }

    public void setLiveEvent(GSLiveEvent liveEvent) {
        this.liveEvent = liveEvent;
    }

    public void setVideoEvent(GSVideoEvent videoEvent) {
        this.videoEvent = videoEvent;
    }

    public GSVideoEvent getVideoEvent() {
        return videoEvent;
    }

    public void setAudioEvent(GSAudioEvent audioEvent) {
        this.audioEvent = audioEvent;
    }

    public void setAudioTalk(GSAudioTalk audioTalk) {
        this.audioTalk = audioTalk;
    }

    public void setRollCallEvent(GSRollCallEvent rollCallEvent) {
        this.rollCallEvent = rollCallEvent;
    }

    public void setRaffleEvent(GSRaffleEvent raffleEvent) {
        this.raffleEvent = raffleEvent;
    }

    /**
     * Listeners are appended, not replaced. The list is created on first use, and registering the
     * same listener twice delivers each doc event to it twice. clean() empties the list.
     */
    public void setDocEvent(ICCDocEvent iccDocEvent) {
        if (null == docEvents) {
            docEvents = new ArrayList<>();
        }
        docEvents.add(iccDocEvent);
    }

    public void setGiftEvent(GSGiftEvent giftEvent) {
        this.giftEvent = giftEvent;
    }

    public void setCountDownEvent(GSCountDownEvent countDownEvent) {
        this.countDownEvent = countDownEvent;
    }

    public void setGoodEvent(GSGoodEvent goodEvent) {
        this.goodEvent = goodEvent;
    }

    public void setPaperEvent(GSPaperEvent paperEvent) {
        this.paperEvent = paperEvent;
    }

    public void setAnswerSheetEvent(GSAnswerSheetEvent answerSheetEvent) {
        this.answerSheetEvent = answerSheetEvent;
    }

    public void setPraiseEvent(GSPraiseEvent praiseEvent) {
        this.praiseEvent = praiseEvent;
    }

    public void setChatEvent(GSChatEvent chatEvent) {
        this.chatEvent = chatEvent;
    }

    //------------------ CC DEV invoke CallBack start----------------------

    @Override
    public void onAllGroupDetailDownloadSuccess() {
        GSLog.w(TAG, "onAllGroupDetailDownloadSuccess() called");
    }

    @Override
    public void onApplyJoinRoom(String s, List<? extends GroupUserBaseInfo> list) {
        GSLog.w(TAG, "onApplyJoinRoom() called with: s = [" + s + "], list = [" + list + "]");
    }

    @Override
    public void onApplyResponse(String s, StUser stUser, boolean b) {
        GSLog.w(TAG, "onApplyResponse() called with: s = [" + s + "], b = [" + b + "]");
    }

    @Override
    public void onConnected() {
        GSLog.w(TAG, "onConnected() called");
        // The stored flag is passed before it is cleared, so the callback can tell a reconnect
        // after onDisconnected from a first connection.
        liveInnerCallback.onCCConnected(isDisconnect);
        isDisconnect = false;
    }

    @Override
    public void onDevNotify(DevNotify devNotify) {
        GSLog.w(TAG, "onDevNotify() called with: devNotify = [" + devNotify + "]");
    }

    @Override
    public void onDisconnected() {
        failureRet("onDisconnected() called", "onDisconnected");
        GSLog.w(TAG, "onDisconnected() called");

        // Repeated disconnect callbacks with no onConnected between them reach onCCDisconnected
        // only once. The failure report above still goes out for every one of them.
        if (isDisconnect){
            return;
        }
        isDisconnect = true;
        liveInnerCallback.onCCDisconnected();
    }

    @Override
    public void onGroupCreateFailed() {
        failureRet("onGroupCreateFailed() called", "onGroupCreateFailed");
        GSLog.w(TAG, "onGroupCreateFailed() called");
    }

    @Override
    public void onGroupCreateSuccess(String s, String s1) {
        GSLog.w(TAG, "onGroupCreateSuccess() called with: s = [" + s + "], s1 = [" + s1 + "]");
    }

    @Override
    public void onGroupListUpdateFailed() {
        failureRet("onGroupListUpdateFailed() called", "onGroupListUpdateFailed");
        GSLog.w(TAG, "onGroupListUpdateFailed() called");
    }

    @Override
    public void onGroupListUpdateSuccess() {
        GSLog.w(TAG, "onGroupListUpdateSuccess() called");
    }

    @Override
    public void onInvite(String s, String s1, String s2, boolean b) {
        GSLog.w(TAG, "onInvite() called with: s = [" + s + "], s1 = [" + s1 + "], s2 = [" + s2 + "], b = [" + b + "]");
    }

    @Override
    public void onInviteResponse(String s, List<? extends GroupUserBaseInfo> list, boolean b, InviteRejectReason inviteRejectReason) {
        GSLog.w(TAG, "onInviteResponse() called with: s = [" + s + "], list = [" + list + "], b = [" + b + "], inviteRejectReason = [" + inviteRejectReason + "]");
    }

    @Override
    public void onKickedOut() {
        GSLog.w(TAG, "onKickedOut() called");
    }

    @Override
    public void onLoginFailed(String s) {
        String msg = "onLoginFailed() called with: s = [" + s + "]";
        failureRet(msg, "onLoginFailed");
        GSLog.w(TAG, msg);
        // The failure goes both to the generic failure report and to the login callback, which
        // receives a fixed code and the raw reason.
        liveInnerCallback.onLoginFail(-263263250, s);
    }

    @Override
    public void onLoginSuccess() {
        GSLog.w(TAG, "rtm login success!!! start webLogin");
        // The HTTP login is started only after the RTM login succeeds.
        liveInnerCallback.onCCLoginSuccess();// rtm login success, this is time login http
    }

    @Override
    public void onLogouted() {
        GSLog.w(TAG, "onLogouted() called");
    }

    @Override
    public void onMessageStatusChange(String s, MessageStatus messageStatus) {
        GSLog.w(TAG, "onMessageStatusChange() called with: s = [" + s + "], messageStatus = [" + messageStatus + "]");
    }

    @Override
    public void onPermissionApply(String s, GroupUserBaseInfo groupUserBaseInfo, RoomUserPermission roomUserPermission) {
        GSLog.w(TAG, "onPermissionApply() called with: s = [" + s + "], groupUserBaseInfo = [" + groupUserBaseInfo + "], roomUserPermission = [" + roomUserPermission + "]");
    }

    @Override
    public void onReceiveMessage(MsgStruct msgStruct) {
        GSLog.w(TAG, "onReceiveMessage() called with: msgStruct = [" + msgStruct + "]");
    }

    @Override
    public void onRoomAttributeChange(String s, RoomPermission roomPermission, int i, int i1) {
        GSLog.w(TAG, "onRoomAttributeChange() called with: s = [" + s + "], roomPermission = [" + roomPermission + "], i = [" + i + "]");

        // A value of 0 is passed on as true and any other value as false. Permissions other than
        // AUDIO and VIDEO are only logged.
        if (roomPermission == RoomPermission.AUDIO) // 主控态，操作声音权限（全房间）
        {
            if (null != audioEvent) {
                audioEvent.onMicMainControlStatus(i == 0);
            }
        } else if (roomPermission == RoomPermission.VIDEO) {
            if (null != videoEvent) {
                videoEvent.onCameraMainControlStatus(i == 0);
            }
        }

    }

    @Override
    public void onRoomOwnerChange(String s, GroupUserBaseInfo groupUserBaseInfo, RoomOwnerChangeReason roomOwnerChangeReason) {
        GSLog.w(TAG, "onRoomOwnerChange() called with: s = [" + s + "], groupUserBaseInfo = [" + groupUserBaseInfo + "], roomOwnerChangeReason = [" + roomOwnerChangeReason + "]");
    }

    @Override
    public void onRoomOwnerChangeFailed(String s, RoomOwnerChangeReason roomOwnerChangeReason) {
        String msg = "onRoomOwnerChangeFailed() called with: s = [" + s + "], roomOwnerChangeReason = [" + roomOwnerChangeReason + "]";
        GSLog.w(TAG, msg);
        failureRet(msg, "onRoomOwnerChangeFailed");
    }

    @Override
    public void onRoomUserAttributeChange(String s, GroupUserBaseInfo groupUserBaseInfo, RoomUserPermission roomUserPermission, int i) {
        GSLog.w(TAG, "onRoomUserAttributeChange() called with: s = [" + s + "], groupUserBaseInfo = [" + groupUserBaseInfo + "], roomUserPermission = [" + roomUserPermission + "], i = [" + i + "]");
    }

    @Override
    public void onRoomUserNameChange(String s, GroupUserBaseInfo groupUserBaseInfo) {
    }

    @Override
    public void onRosterUpdateFinish(int i) {
        GSLog.w(TAG, "onRosterUpdateFinish() called with: i = [" + i + "]");
    }

    @Override
    public void onSendMessage(MsgStruct msgStruct) {
        GSLog.w(TAG, "onSendMessage() called with: msgStruct = [" + msgStruct + "]");
    }

    @Override
    public void onSingleGroupDetailDownloadSuccess(String s) {
        GSLog.w(TAG, "onSingleGroupDetailDownloadSuccess() called with: s = [" + s + "]");
    }

    // ------------------ CC DEV invoke CallBack end----------------------

    // ------------------ CC APP invoke CallBack start----------------------
    @Override
    public void onChatRoomBroadcast(String msg, HashMap<String, String> map) { // 聊天室广播命令 7107
        GSLog.w(TAG, "onChatRoomBroadcast() cmd=7107 called with: s = [" + msg + "], hashMap = [" + map + "]");
        // Parsing and dispatch share one try block. Any exception thrown by a parse or by a
        // listener is logged and swallowed here, so a malformed broadcast only loses that one
        // message. An early return inside a branch simply ends the dispatch.
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(msg, JsonObject.class);
            // Branches are tested in order and only the first match runs. The cmd "6001" branch is
            // reached only when the event name matches none of the names before it.
            String event = GSONUtil.getString(jsonObject, "event");

            if (EVENT_PRAISE.equals(event)) {
                if (null == praiseEvent) {
                    return;
                }
                int count = GSONUtil.getInt(jsonObject, KEY_PRAISE_COUNT);
                praiseEvent.onPraise(count);
            } else if (EVENT_AUDIENCE_NAME_MODIFY.equals(event)) {
                GSAudience gsAudience = new GSAudience();
                gsAudience.setUserId(GSONUtil.getString(jsonObject, "uid"));
                gsAudience.setNickName(GSONUtil.getString(jsonObject, "nickName"));
                gsAudience.setCid(GSONUtil.getString(jsonObject, "cid"));
                liveInnerCallback.onAudienceNameChanged(gsAudience);
            } else if (EVENT_GIFT.equals(event)) { // 礼物事件
                if (null == giftEvent) {
                    return;
                }
                GSGiftInfo gsGiftInfo = gson.fromJson(jsonObject, GSGiftInfo.class);
                // gift_change carries only a gift id. Every other type is delivered as a full
                // gift.
                if ("gift_change".equals(gsGiftInfo.getType())) {
                    giftEvent.onGiftChange(gsGiftInfo.getGiftId());
                } else {
                    giftEvent.onGift(gsGiftInfo);
                }

            } else if (EVENT_GOODS_MANAGEMENT.equals(event)) { // 商品事件
                if (null == goodEvent) {
                    return;
                }
                GSGoodInfo gsGoodInfo = gson.fromJson(jsonObject, GSGoodInfo.class);

                // Four types collapse into onGoodChange, which tells the listener to reload the
                // whole goods list. Types that are not listed are ignored.
                if (gsGoodInfo.getType().equals("push_live_goods")) {
                    goodEvent.onGoodPush(gsGoodInfo);
                } else if (gsGoodInfo.getType().equals("cancel_push_live_goods")) {
                    goodEvent.onGoodCancelPush(gsGoodInfo);
                } else if (gsGoodInfo.getType().equals("sync_live_goods")) {
                    goodEvent.onGoodChange();
                } else if (gsGoodInfo.getType().equals("delete_live_goods")) {
                    goodEvent.onGoodChange();
                } else if ("offshelf_live_goods".equals(gsGoodInfo.getType())) { // 商品下架事件，更新商品列表
                    goodEvent.onGoodChange();
                } else if ("onshelf_live_goods".equals(gsGoodInfo.getType())) { // 商品上架事件，更新商品列表
                    goodEvent.onGoodChange();
                }
            } else if (EVENT_PAPER_STATE.equals(event)) { // 问卷状态事件
                if (null == paperEvent) {
                    return;
                }
                String id = GSONUtil.getString(jsonObject, KEY_PAPER_ID);
                String confPaperId = GSONUtil.getString(jsonObject, "confPaperId");// 问卷唯一标识
                String state = GSONUtil.getString(jsonObject, KEY_STATE);// 问卷状态
                // Only states "1" (publish) and "2" (end) are handled here. State "3" (commit)
                // arrives through onReceiveMessageToRole.
                if ("1".equals(state)) {
                    paperEvent.onPaperPublish(id,confPaperId);
                } else if ("2".equals(state)) {
                    paperEvent.onPaperEnd(id);
                }
            } else if (EVENT_ROLLCALL_STATE.equals(event)) // 发送签到状态 0 : 发起签到 1:签到截止
            {
                if (null == rollCallEvent) {
                    return;
                }

                GSRollCall rollCall = gson.fromJson(jsonObject, GSRollCall.class);
                // Any state other than 0 or 1 is ignored.
                if (rollCall.getState() == 0) {
                    rollCallEvent.onRollCallStart(rollCall);
                } else if (rollCall.getState() == 1) {
                    rollCallEvent.onRollCallEnd(rollCall);
                }
            } else if (EVENT_RAFFLE.equals(event)) // 发送抽奖开始 ， 以及抽奖结果
            {
                if (null == raffleEvent) {
                    return;
                }
                String title = GSONUtil.getString(jsonObject, KEY_RAFFLE_TITLE);
                raffleEvent.raffleStart(title);
            } else if (EVENT_RAFFLE_WINNER.equals(event)) {
                if (null == raffleEvent) {
                    return;
                }
                GSRaffle gsRaffle = gson.fromJson(jsonObject, GSRaffle.class);
                raffleEvent.raffleEnd(gsRaffle);

            } else if (EVENT_ANSWER_SHEET.equals(event)) {
                if (null == answerSheetEvent) {
                    return;
                }
                String state = GSONUtil.getString(jsonObject, KEY_STATE);// 问卷状态
                if ("1".equals(state)) {
                    String id = GSONUtil.getString(jsonObject, KEY_CONF_ANSWER_SHEET_ID);
                    answerSheetEvent.onAnswerSheetPublish(id);
                } else if ("2".equals(state)) {
                    String id = GSONUtil.getString(jsonObject, KEY_CONF_ANSWER_SHEET_ID);
                    answerSheetEvent.onAnswerSheetEnd(id);
                }
            } else if (EVENT_ANSWER_SHEET_PUSH.equals(event)) {
                if (null == answerSheetEvent) {
                    return;
                }

                JsonObject answerSheetJsonObject = GSONUtil.getObj(jsonObject, KEY_ANSWER_SHEET_RESULT_PUSH);
                GSAnswerSheet gsAnswerSheet = gson.fromJson(answerSheetJsonObject, GSAnswerSheet.class);
                answerSheetEvent.onAnswerSheetResult(gsAnswerSheet);
            } else if (EVENT_USER_COUNT.equals(event)) { // 在线人数更新事件
                int total = GSONUtil.getInt(jsonObject, "count");
                if (null == liveEvent) {
                    return;
                }
                liveEvent.onUserCount(total);
            } else if (EVENT_COUNT_CONFIG_CHANGE.equals(event)) { // 在线人数配置改变
                // The count is pushed only while the display switch is on. When it is turned off,
                // the listener receives only the config change.
                boolean isShow = GSONUtil.getBoolean(jsonObject, "online_number_display");// 是否显示在线人数
                int total = GSONUtil.getInt(jsonObject, "user_count");
                if (null == liveEvent) {
                    return;
                }
                liveEvent.onUserConfig(isShow);
                if (isShow) { // 开关为开
                    liveEvent.onUserCount(total);
                }
            } else if (EVENT_CLOUD_WEBCAST_SHARE_DATA.equals(event)) { // 云校桌面共享、视频文件共享、音视频共享开启信息
                for (ICCDocEvent docEvent : docEvents) {
                    docEvent.cloudShareType(jsonObject);
                }
            } else if (EVENT_ALL_WHITE_BOARD_DATA.equals(event)) { // 白板操作事件
                for (ICCDocEvent docEvent : docEvents) {
                    docEvent.wbEvent(jsonObject);
                }
            } else if (EVENT_ALL_DOC_SHARE_DATA.equals(event)) { // 文档操作事件
                // A type of 1 is a transcoding status and goes only to lodEvent. Every other type
                // goes to all registered doc listeners.
                int docEventType = GSONUtil.getInt(jsonObject, "type");
                // 文档操作事件 事件的type为1 为转码状态
                if (docEventType == 1) {
                    String srcFileId = GSONUtil.getString(jsonObject, "srcFileId");
                    int status = GSONUtil.getInt(jsonObject, "status");
                    if (null != lodEvent) {
                        lodEvent.onLodStatus(srcFileId, status);
                    }
                } else {
                    for (ICCDocEvent docEvent : docEvents) {
                        docEvent.docEvent(jsonObject);
                    }
                }
            } else if (EVENT_VOIP_STATUS.equals(event)) {
                int isJoin = GSONUtil.getInt(jsonObject, "isJoinVoip");
                int i = GSONUtil.getInt(jsonObject, "enabled");
                // Talk is reported as available only when both flags are 0. For example, enabled=0
                // with isJoinVoip=1 gives false.
                boolean enable = i == 0;
                audioEvent.onAudioTalkEnable(enable && (isJoin == 0)); // 语音通话是否可用
            } else if (EVENT_VOIP_UPDATE_STATUS.equals(event)) {
                int isJoin = GSONUtil.getInt(jsonObject, "isJoinVideo");
                int i = GSONUtil.getInt(jsonObject, "enabled");
                boolean enable = i == 0;
                // The same rule applies here. Both enabled and isJoinVideo must be 0 for video
                // voip to be reported as available.
                audioEvent.onVideoVoipEnable(enable && (isJoin == 0)); // 视频连麦是否可用
            } else if (EVENT_VOIP_GUANBI_MAI.equals(event)) {
                // The mic is closed only when the hung-up user is this user. The HANGUP notice
                // below is sent for any user, so listeners can refresh the voip list.
                String roomUserId = GSONUtil.getString(jsonObject, "userId");
                if (roomUserId != null && roomUserId.equals(liveInnerCallback.getSelfUserId())) {
                    audioTalk.closeMic();
                }

                audioEvent.onVoipUserchange(VoipEvent.HANGUP);
            } else if (EVENT_VOIP_REPLAY_OWNER.equals(event)) {
                // 被连麦连接成功
                String strName = GSONUtil.getString(jsonObject, "name");
                String roomUserId = GSONUtil.getString(jsonObject, "userId");
                audioEvent.onVoipUserchange(VoipEvent.CONNECTED);
            } else if (EVENT_LIVESTATUS.equals(event)) { // 封闭、结束、直播
                int type = GSONUtil.getInt(jsonObject, "type");
                JsonObject live = GSONUtil.getObj(jsonObject, "live");
                String confId = GSONUtil.getString(live, "confId");

                liveInnerCallback.onLiveStatus(type, confId);
            } else if (EVENT_ASSISTANT_USER_JOIN_LEAVE_STATE.equals(event)) // 助手加入|离开|删除|管理码替换 事件
            {
                // The message field is itself a JSON string. It is parsed twice, once to read
                // status and once into the user bean.
                String resultStr = GSONUtil.getString(jsonObject, "message");
                JsonObject obj = gson.fromJson(resultStr, JsonObject.class);
                String status = GSONUtil.getString(obj, "status");
                GSUserInfo userInfo = gson.fromJson(resultStr, GSUserInfo.class);
                // Audience clients get both join and leave. Any other role gets only join, and
                // only through ysRoomCallback. Leave, delete and remove are ignored for those
                // roles.
                if (liveInnerCallback.isSelfAudience()) {
                    if ("join".equals(status)) {
                        liveInnerCallback.onLiveUserJoin(userInfo);
                        GSLog.d("onLiveUserJoin:"+userInfo);
                    }
                    if ("leave".equals(status) || "delete".equals(status) || "remove".equals(status)) {
                        liveInnerCallback.onLiveUserLeave(userInfo);
                        GSLog.d("onLiveUserLeave:"+userInfo);
                    }
                } else {
                    if ("join".equals(status)) {
                        if (ysRoomCallback != null) {
                            ysRoomCallback.onLiveUserUpdate(userInfo);
                            GSLog.d("onLiveUserUpdate:"+userInfo);
                        }
                    }
                }
            } else if (EVENT_AUDIENCE_USER_JOIN_LEAVE_STATE.equals(event)) // 听众加入|离开|删除
            {
                String resultStr = GSONUtil.getString(jsonObject, "message");
                JsonObject obj = gson.fromJson(resultStr, JsonObject.class);
                String status = GSONUtil.getString(obj, "status");
                GSAudience audience = gson.fromJson(resultStr, GSAudience.class);

                if ("join".equals(status)) {
                    liveInnerCallback.onAudienceJoin(audience);
                }

                // leave and delete are reported the same way. remove has its own callback.
                if ("leave".equals(status) || "delete".equals(status)) {
                    liveInnerCallback.onAudienceLeave(audience);
                }

                if ("remove".equals(status)) {
                    liveInnerCallback.onAudienceRemoved(audience);
                }
            } else if (EVENT_NOTICE.equals(event)) { // 公告消息
                onBroadMsg(jsonObject);
            } else if (EVENT_PUSH_STREAM_STATUS.equals(event)) {
                if (null != liveEvent) {
                    JsonObject data = GSONUtil.getObj(jsonObject, "pullStreamUrl");
                    JsonObject obj = GSONUtil.getObj(data, "data");
                    PullStreamUrl pullStreamUrl = gson.fromJson(obj, PullStreamUrl.class);
                    liveEvent.onLivePullStreamUrl(pullStreamUrl);
                }
            } else if ("6001".equals(GSONUtil.getString(jsonObject, "cmd"))) { // 回看事件
                String action = GSONUtil.getString(jsonObject, "action");
                JsonObject object = GSONUtil.getObj(jsonObject, "playinfo");
                LodPlayInfo lpi = gson.fromJson(object, LodPlayInfo.class);
                // The lodvideo flag comes from the top-level object, not from playinfo. It is
                // applied only when playinfo was parsed into an object.
                if (lpi != null) {
                    lpi.setLodvideo(GSONUtil.getBoolean(jsonObject, "lodvideo"));
                }
                if ("play".equals(action)) {
                    lodEvent.onLodPlay(lpi);
                } else if ("pause".equals(action)) {
                    lodEvent.onLodPause(lpi);
                } else if ("stop".equals(action)) {
                    lodEvent.onLodStop();
                }
            } else if (AUDIENCE_MAIN_LAYOUT.equals(event)) { // 切换布局
                int status = GSONUtil.getInt(jsonObject, "status");
                liveEvent.onLayoutChanged(status);
            } else if (EVENT_RTC_AUDIO_EXTRAPOLATION.equals(event)) { // 声临其境音频外推
                if (null != liveEvent) {
                    JsonObject object = GSONUtil.getObj(jsonObject, "message");
                    RtcAudioExtrapolationNotify obj = gson.fromJson(object, RtcAudioExtrapolationNotify.class);
                    liveEvent.onRtcAudioExtrapolationNotify(obj);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The same log line is written for every exception type, not only JSON errors.
            GSLog.e(TAG,"onChatRoomBroadcast JSONException="+e);
        }

    }

    /**
     * 公告事件
     */

    private void onBroadMsg(JsonObject jsonObject) {
        String title = GSONUtil.getString(jsonObject, "title");
        String id = GSONUtil.getString(jsonObject, "id");
        int state = GSONUtil.getInt(jsonObject, "state");
        // The state value is copied into the notice as its state, unchanged.
        int mode = GSONUtil.getInt(jsonObject, "mode");

        GSBrocadMsg broadcastMsg = new GSBrocadMsg();
        broadcastMsg.setId(id);
        broadcastMsg.setState(state);
        broadcastMsg.setTitle(title);
        broadcastMsg.setMode(mode);
        liveEvent.onBroadMsg(broadcastMsg);
    }

    @Override
    public void onChatRoomJoinSuccess(String jsonStr, HashMap<String, String> map) { // 加入聊天室 7103
        GSLog.w(TAG, "onChatRoomJoinSuccess() called with: s = [" + jsonStr + "], hashMap = [" + map + "]");
    }

    @Override
    public void onChatRoomStatusChanged(String s, HashMap<String, String> map) { // 房间属性改变
        GSLog.w(TAG, "onChatRoomStatusChanged() called with: s = [" + s + "], hashMap = [" + map + "]");

        JsonObject jsonObject = new Gson().fromJson(s, JsonObject.class);

        JsonObject attrObject = GSONUtil.getObj(jsonObject, "attr");

        // Each attribute is handled only if present, so one message may carry audit, silence, both
        // or neither.
        boolean hasAudit = attrObject.has("audit");
        if (hasAudit) {
            // 该房间是否开启了信任
            int chatMsgAudit = GSONUtil.getInt(attrObject, "audit");
            if (chatEvent != null) {
                chatEvent.onChatAudit(chatMsgAudit == 1);
            }
        }

        boolean hasSilence = attrObject.has("silence");
        // 判断聊天室是否禁言
        if (hasSilence) {
            // 0为开启，1为关闭
            boolean enable = GSONUtil.getInt(attrObject, "silence") <= 0;
            if (chatEvent != null) {
                chatEvent.onChatEnable(enable);
            }
        }
    }

    @Override
    public void onReceiveMessageToAll(String s, HashMap<String, String> map) { // 聊天室群发消息 群消息7117
        GSLog.w(TAG, "onReceiveMessageToAll() called with: s = [" + s + "], hashMap = [" + map + "]");

        // An empty body or a null map drops the message before the listener is even checked.
        if (checkNull(s, map)) {
            return;
        }
        if (chatEvent == null) {
            return;
        }
        Gson gson = new Gson();
        Content content = gson.fromJson(s, Content.class);
        GSChatMsg msg = new GSChatMsg();
        // The body is passed through the rich-html emoji filter before delivery.
        content.setBody(GSEmojiUtil.filterStrOfRichHtml(content.getBody()));
        msg.setContent(content);
        msg.setMid(map.get("id"));
        String ts = map.get("ts");
        // ts is optional. When it is absent, the create time stays unset. When present, it is
        // parsed as a decimal long.
        if (!TextUtils.isEmpty(ts)) {
            msg.setCreateTime(Long.parseLong(ts));
        }

        msg.setRoom_id(map.get("room_id"));
        msg.setFrom_dev(map.get("from_dev"));
        msg.setCmd(map.get("cmd"));
        msg.setFrom_cid(map.get("from_cid"));
        msg.setFrom_uid(map.get("from_uid"));

        chatEvent.onChatMsg(msg);
    }

    @Override
    public void onReceiveMessageToSomeone(String s, HashMap<String, String> map) { // 聊天室点对点消息
                                                                                   // 7125
        GSLog.w(TAG, "onReceiveMessageToSomeone() cmd=7125 called with: s = [" + s + "], hashMap = [" + map + "]");

        // 首先判断是信令消息还是普通聊天消息，对信令消息进行单独处理
        Gson gson = new Gson();
        JsonObject jobject = gson.fromJson(s, JsonObject.class);
        String event = GSONUtil.getString(jobject, "event");
        if (EVENT_SINGNAL_MESSAGE.equals(event)) {
            String status = GSONUtil.getString(jobject, "status");
            // Only the agree status is acted on. The token is passed on to start the voip link.
            if (EVENT_AGREE_LIANMAI.equals(status)) { // 主讲人同意连麦请求,发起端收到通知开启连麦
                String tokenStr = GSONUtil.getString(jobject, "token");
                audioTalk.agreeLianMai(tokenStr);
            }

        } else if (EVENT_voIPReply.equals(event)) { // 连麦申请返回cmd=7125
            VoipReplyMsg msg = gson.fromJson(s, VoipReplyMsg.class);
            // Status 0 rejects and 2 opens the mic. Any other status is ignored.
            if (msg.getStatus() == 0) {// 拒绝
                audioTalk.rejectMic();
            } else if (msg.getStatus() == 2) { // 同意
                audioTalk.openMic(msg);
            }
        } else if (EVENT_USER_STATE.equals(event)) {
            String eventType = GSONUtil.getString(jobject, "stateType");
            String targetUserId = GSONUtil.getString(jobject, "targetUserId");

            // remove 踢人
            if ("remove".equals(eventType)) {
                liveInnerCallback.onKickOut(targetUserId);
            }
        }
    }

    @Override
    public void onReceiveSomeoneAudioStatusChanged(String s, HashMap<String, String> map) { // 其它用户音频状态改变
        GSLog.w(TAG, "onReceiveSomeoneAudioStatusChanged() called with: s = [" + s + "], hashMap = [" + map + "]");
    }

    @Override
    public void onReceiveTopMessage(String s, HashMap<String, String> map) { // 置顶/高亮消息
        // 7121
        GSLog.w(TAG, "onReceiveTopMessage() called with: s = [" + s + "], hashMap = [" + map + "]");

        try {
            JSONObject extraObject = new JSONObject(s).getJSONObject("extra");
            // extra is required, and a missing extra is reported through failureRet. top,
            // highlight and customer_data are each optional.
            JSONObject topObject = extraObject.optJSONObject("top");
            JSONObject hightLightObject = extraObject.optJSONObject("highlight");
            JSONObject customerData = extraObject.optJSONObject("customer_data");

            if (null != topObject) {
                Iterator<String> iterator = topObject.keys();
                while (iterator.hasNext()) {
                    String msgId = iterator.next();
                    if (!TextUtils.isEmpty(msgId)) {
                        String topValue = topObject.optString(msgId);
                        // An empty value, or the text "null" (what optString gives for a JSON
                        // null), means the top mark is removed. A non-empty value is parsed as an
                        // object, and only open=true raises a callback. open=false produces no
                        // callback at all.
                        if (TextUtils.isEmpty(topValue) || "null".equals(topValue)) {
                            if (chatEvent != null){
                                chatEvent.onMsgTop(msgId, false);
                            }
                        } else {
                            JSONObject topObj = new JSONObject(topValue);
                            boolean isOpen = topObj.optBoolean("open");
                            if (isOpen) {
                                if (chatEvent != null){
                                    chatEvent.onMsgTop(msgId, true);
                                }
                            }
                        }
                    }
                }
            }

            if (null != hightLightObject) {
                Iterator<String> iterator = hightLightObject.keys();
                while (iterator.hasNext()) {
                    String msgId = iterator.next();
                    if (!TextUtils.isEmpty(msgId)) {
                        String hightLPrivilege = hightLightObject.optString(msgId);
                        if (TextUtils.isEmpty(hightLPrivilege) || "null".equals(hightLPrivilege)) {
                            if (chatEvent != null){
                                chatEvent.onHighlight(msgId, false);
                            }
                        } else {
                            // Highlight values are plain strings. Only "open" turns the highlight
                            // on, and other non-empty strings are ignored.
                            if ("open".equals(hightLPrivilege)) {
                                if (chatEvent != null){
                                    chatEvent.onHighlight(msgId, true);
                                }
                            }
                        }
                    }
                }
            }

            if (null != customerData){
                if (chatEvent != null){
                    chatEvent.onExtraMessage(customerData);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            String msg = "onReceiveTopMessage parse Exception:" + e;
            GSLog.i(TAG, msg);

            failureRet(msg, "onReceiveTopMessage");
        }
    }

    @Override
    public void onReceiveUserRole(String s, HashMap<String, String> map) { // 其它用户权限改变
        GSLog.w(TAG, "onReceiveUserRole() called with: s = [" + s + "], hashMap = [" + map + "]");
    }

    @Override
    public void onUserJoined(String s, HashMap<String, String> map) { // 用户加入房间 7101
        GSLog.w(TAG, "onUserJoined() called with: s = [" + s + "], hashMap = [" + map + "]");
    }

    @Override
    public void onUserListChanged(String s, HashMap<String, String> map) { // 用户属性变更（信任管理）7131
        GSLog.w(TAG, "onUserListChanged() called with: s = [" + s + "], hashMap = [" + map + "]");

        try {
            // users is required, and every entry must carry an integer silence. A missing one
            // throws and skips the remaining entries.
            JSONObject jsonObject = new JSONObject(s);
            JSONArray usersArray = jsonObject.getJSONArray("users");

            // 从房间人员变更消息中获取禁言人员列表
            MuteAudienceParam muteList = GsonUtil.json2Bean(s, MuteAudienceParam.class);
            // The full mute list goes to liveEvent before the per-user chat callbacks below.
            if (null != liveEvent) {
                liveEvent.onUserSilenceList(muteList.users);
            }

            if (null != chatEvent) {
                for (int i = 0; i < usersArray.length(); i++) {
                    JSONObject userObj = usersArray.getJSONObject(i);
                    int silence = userObj.getInt("silence");
                    String uid = userObj.optString("uid");
                    // silence 0 means the user may chat. Any other value disables chat for that
                    // user.
                    chatEvent.onUserChatEnable(uid, silence == 0);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            String msg = "onUserListChanged JSONException=" + e;
            GSLog.e(TAG,msg);
            failureRet(msg, "onUserListChanged");
        }
    }

    // ------------------ CC APP invoke CallBack end----------------------

    private boolean checkNull(String s, HashMap<String, String> map) {
        // True when the body is empty or the map is null.
        return TextUtils.isEmpty(s) || map == null;
    }

    @Override
    public void onRtmServiceConnected() {
        GSLog.d(TAG, "onRtmServiceConnected() called");
    }

    @Override
    public void onRtmServiceDisConnected() {
        GSLog.d(TAG, "onRtmServiceDisConnected() called");
    }

    @Override
    public void onReceiveChatMessageToRole(String msg, HashMap<String, String> map) { // 向房间内不同角色发信息 7105
        GSLog.d(TAG, "onReceiveChatMessageToRole(7105) called with: s = [" + msg + "], hashMap = [" + map + "]");
    }

    @Override
    public void onReceiveChatMessageToSomeone(String msg, HashMap<String, String> map) { // 用户点对点消息
        GSLog.d(TAG, "onReceiveChatMessageToSomeone() called with: s = [" + msg + "], hashMap = [" + map + "]");

    }

    @Override
    public void onReceiveDeleteChatMessage(String s, HashMap<String, String> map) { // 7115
        GSLog.d(TAG, "onReceiveDeleteChatMessage(7115) called with: s = [" + s + "], hashMap = [" + map + "]");
    }

    @Override
    public void onReceiveDeleteChatMessageToReceiver(String s, HashMap<String, String> map) { // 7119
        GSLog.d(TAG, "onReceiveDeleteChatMessageToReceiver(7119) called with: s = [" + s + "], hashMap = [" + map + "]");

        if (chatEvent != null) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                // With all=1, each entry deletes every message from its sender's uid. Otherwise
                // each entry deletes a single message by its id.
                boolean all = jsonObject.optInt("all") != 1 ? false : true;
                JSONArray msgArray = jsonObject.getJSONArray("msgs");

                for (int i = 0; i < msgArray.length(); i++) {
                    JSONObject msg = msgArray.getJSONObject(i);
                    if (all) { // 按用户删除全部消息
                        String userId = msg.getString("from_uid");
                        chatEvent.onMsgDeleteByUserId(userId);
                    } else { // 根据唯一id删除单条消息
                        String mid = msg.getString("id");
                        chatEvent.onMsgDelete(mid);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                String msg = "onReceiveDeleteChatMessageToReceiver JSONException:" + e;
                GSLog.e(TAG, msg);
                failureRet(msg, "onReceiveDeleteChatMessageToReceiver");
            }
        }
    }

    @Override
    public void onReceiveMessageException(String s, HashMap<String, String> map) { // 点对点消息异常
                                                                                   // 7109
        String msg = "onReceiveMessageException(7109) called with: s = [" + s + "], hashMap = [" + map + "]";
        failureRet(msg, "onReceiveMessageException");
        GSLog.d(TAG, msg);
    }

    @Override
    public void onReceiveMessageToRole(String jsonStr, HashMap<String, String> map) {
        GSLog.d(TAG, "onReceiveMessageToRole(7127)  called with: s = [" + jsonStr + "], hashMap = [" + map + "]");

        // Non-event commands carry no event field. In that case every equals check below fails and
        // nothing is dispatched.
        JsonObject jsonObject = GSONUtil.fromJson(jsonStr);
        String event = GSONUtil.getString(jsonObject, "event"); // 非事件命令没有该值

        // Every branch in this chain runs only when liveEvent is set. That includes the voip, roll
        // call statistics and assistant join branches, which do not use liveEvent themselves.
        // While liveEvent is null, all of these events are dropped.
        if (liveEvent != null) {
            // 录制状态
            if (EVENT_RECORD_START.equals(event)) {
                int recordStatus = GSONUtil.getInt(jsonObject, "status");
                liveEvent.onRecord(recordStatus);
            } else if ("TO_BE_MAIN_CONTROL".equals(event)) { // 设为主控人
                String userId = GSONUtil.getString(jsonObject, "uid");
                liveInnerCallback.onMcUserId(userId);
            } else if ("SHOWING".equals(event)) {
                String userId = GSONUtil.getString(jsonObject, "uid");
                liveInnerCallback.addMsUserId(userId);
            } else if ("custom_stream_change".equals(event)) { // 推流信息变化
                if (pushStreamEvent != null) {
                    pushStreamEvent.onPushStreamChange();
                }
            } else if (EVENT_voIPApply.equals(event)) { // 申请连麦 "event": "voIPApply"
                if (null != audioEvent) {
                    audioEvent.onVoipUserchange(VoipEvent.APPLY);
                }
            } else if (EVENT_VOIP_USERLIST_REFRESH.equals(event)) { // 直播间连麦列表刷新事件
                // The voip list refresh event is reported as REFUSE.
                if (null != audioEvent) {
                    audioEvent.onVoipUserchange(VoipEvent.REFUSE);
                }
            } else if (EVENT_NOTICE.equals(event)) { // 公告消息
                int mode = GSONUtil.getInt(jsonObject, "mode");
                String id = GSONUtil.getString(jsonObject, "id");
                // An id of "0" signals only a mode change. Any other id is delivered as a full
                // notice.
                if ("0".equals(id)) {
                    liveEvent.onBroadMode(mode);
                } else {
                    onBroadMsg(jsonObject);
                }
            } else if (EVENT_GUEST_SEE.equals(event)) { // 观众观看方式发生变化
                int status = GSONUtil.getInt(jsonObject, "status");
                liveEvent.onGuestSeeAuth(status);
            } else if (EVENT_ASSISTANT_USER_JOIN_LEAVE_STATE.equals(event)) // 助手加入|离开|删除|管理码替换
                                                                             // 事件
            {
                String resultStr = GSONUtil.getString(jsonObject, "message");
                Gson gson = new Gson();
                JsonObject obj = gson.fromJson(resultStr, JsonObject.class);
                String status = GSONUtil.getString(obj, "status");
                GSAudience gs = gson.fromJson(resultStr, GSAudience.class);
                if ("join".equals(status)) {
                    liveInnerCallback.onAudienceJoin(gs);
                }

                if ("leave".equals(status) || "delete".equals(status)) {
                    liveInnerCallback.onAudienceLeave(gs);
                }

                if ("remove".equals(status)) {
                    liveInnerCallback.onAudienceRemoved(gs);
                }
                // Status is read again from the outer object, not from the inner message. "update"
                // re-parses the whole outer object as the audience bean.
                String outerStatus = GSONUtil.getString(jsonObject,"status");
                if ("update".equals(outerStatus)){//有更新
                    GSAudience audience = GsonUtil.json2Bean(jsonObject.toString(),GSAudience.class);
                    liveInnerCallback.onAudienceUpdate(audience);
                }
            } else if (EVENT_ASSISTANT_USER_ONLINE_STATE.equals(event)) // 当前助手在线人数总数
            {
                // Always true here, since this chain runs only when liveEvent is set.
                if (null != liveEvent) {
                    int userCount = GSONUtil.getInt(jsonObject, "count");// 在线人数
                    liveEvent.onAudienceListChanged( userCount);
                }
            } else if (EVENT_ROLLCALL_STATISTICS.equals(event)) {
                Gson gson = new Gson();
                GSRollCall rollCall = gson.fromJson(jsonObject, GSRollCall.class);
                if (null != rollCallEvent) {
                    rollCallEvent.onRollCallEvent(rollCall);
                }
            } else if (EVENT_LIVEONDEMAND_VOICE_ENABLE_CHANGE.equals(event)) {
                liveEvent.onLiveondemandVoiceEnableChange(GSONUtil.getInt(jsonObject, "status"));
            }
        }

        // This block does not depend on liveEvent. Document publish and cancel events reach every
        // registered doc listener even when liveEvent is unset.
        if (null != docEvents) {
            if (EVENT_DOC_CANCEL_PUBLISHED.equals(event)) // 文档结束
            {
                for (ICCDocEvent docEvent : docEvents) {
                    docEvent.docPub(jsonObject, false);
                }
            } else if ("doc_publish".equals(event)) {
                for (ICCDocEvent docEvent : docEvents) {
                    docEvent.docPub(jsonObject, true);
                }
            }

        }

        // This chain is evaluated independently of the two blocks above. The first matching event
        // here is handled even if liveEvent and docEvents are both null.
        if (EVENT_ANSWER_SHEET_SUBMIT.equals(event)) {
            // Submit notices matter only to the anchor or assistants. Audience clients drop them.
            if (liveInnerCallback.isSelfAssistant() || liveInnerCallback.isSelfAnchor()) {
                if (null != answerSheetEvent) {
                    answerSheetEvent.onAnswerSheetSubmit();
                }
            }
        } else if (EVENT_PAPER_STATE.equals(event)) {
            if (null == paperEvent) {
                return;
            }
            // The paper id is read but its value is not used.
            GSONUtil.getString(jsonObject, KEY_PAPER_ID);
            String confPaperId = GSONUtil.getString(jsonObject, "confPaperId");// 问卷唯一标识
            String state = GSONUtil.getString(jsonObject, KEY_STATE);// 问卷状态
            // Commit state "3" is forwarded only when this user is the anchor or an assistant.
            if ("3".equals(state) && (liveInnerCallback.isSelfAnchor() || liveInnerCallback.isSelfAssistant())) { // 提交问卷，仅主播或助手处理
                paperEvent.onPaperCommit(confPaperId);
            }

        } else if (EVENT_PUSH_STREAM_STATUS_FAILURE.equals(event)) { // 推流状态，结束时通知推流失败
            String message = GSONUtil.getString(jsonObject, "message");
            // The message field is a JSON string. Only the status "finish" is reported as a push
            // failure.
            if (message != null) {
                JsonObject obj = GSONUtil.fromJson(message);
                String id = GSONUtil.getString(obj, "id");
                String status = GSONUtil.getString(obj, "status");
                if ("finish".equals(status)) // 结束
                {
                    if (pushStreamEvent != null) {
                        pushStreamEvent.onPushStreamFailure(id);
                    }
                }
            }

        } else if (EVENT_ASSISTANT_WEBCAST_STREAM_STATUS.equals(event)) { // 助手推流状态
            Gson gson = new Gson();
            GSPushStreamMsg gsPushStreamMsg = gson.fromJson(jsonObject, GSPushStreamMsg.class);
            liveInnerCallback.onLivePushStreamChange(gsPushStreamMsg);
        } else if ("countDown".equals(event)){
            if (countDownEvent == null){
                return;
            }
            JsonObject countDownJsonObject = GSONUtil.getObj(jsonObject, "countDownInfo");
            Gson gson = new Gson();
            CountdownInfo countdownInfo = gson.fromJson(countDownJsonObject, CountdownInfo.class);
            countDownEvent.onCountdown(countdownInfo);
        }
    }

    private static final String EVENT_ASSISTANT_WEBCAST_STREAM_STATUS = "assistant_webcast_stream_status";// 助手推流状态变化
    private static final String EVENT_DOC_CANCEL_PUBLISHED = "doc_cancel_publish"; // 取消发布文档
    private static final String EVENT_GUEST_SEE = "guest_see_auth"; // 观看方式更改
    private static final String EVENT_PUSH_STREAM_STATUS_FAILURE = "monitor_customer_pushStreamStatus";

    private static final String EVENT_VOIP_USERLIST_REFRESH = "monitor_voip_userlist_refresh"; // 直播间连麦列表刷新
    private static final String EVENT_voIPApply = "voIPApply";

    @Override
    public void onReceiveRecallChatMessageToReceiver(String s, HashMap<String, String> map) { // 消息撤回事件
        GSLog.d(TAG, "onReceiveRecallChatMessageToReceiver() called with: s = [" + s + "], hashMap = [" + map + "]");
        if(chatEvent != null){
            try {
                JSONObject jsonObject = new JSONObject(s);
                JSONArray msgArray = jsonObject.getJSONArray( "msgs" );
                for ( int i = 0; i < msgArray.length(); i++ ) {
                    JSONObject msg = msgArray.getJSONObject( i );
                    String mid = msg.getString( "id" );
                    chatEvent.onMsgRecall( mid );
                }
            }catch (JSONException e){
                // Unlike the delete handler, a parse error here is only logged and never reported
                // through failureRet.
                e.printStackTrace();
                GSLog.e(TAG, "onReceiveRecallChatMessageToReceiver JSONException:" + e);
            }
        }
    }


    @Override
    public void onReceiveRecallChatMessageToSender(String s, HashMap<String, String> map) { // 消息撤回事件
        GSLog.d(TAG, "onReceiveRecallChatMessageToSender() called with: s = [" + s + "], hashMap = [" + map + "]");
    }

    @Override
    public void onReceiveVerifyChatMessage(String msg, HashMap<String, String> map) { // 信任审核事件
        // 7111
        GSLog.d(TAG, "onReceiveVerifyChatMessage(7111) called with: s = [" + msg + "], hashMap = [" + map + "]");
        List<GSChatMsg> list = getVerfifyMsgs(msg);
        if (chatEvent != null && list != null) {
            chatEvent.onChatVerify(list);
        }
    }

    /**
     * Builds chat messages from the msgs array of a verify payload.
     */
    private List<GSChatMsg> getVerfifyMsgs(String s) {
        JsonObject payload = GSONUtil.fromJson(s);
        JsonArray arr = GSONUtil.getArray(payload, "msgs");
        // A missing or empty msgs array returns null, not an empty list. The callers check for
        // null, so listeners never receive an empty list.
        int size = arr == null ? 0 : arr.size();
        List<GSChatMsg> msgs = null;
        if (size > 0) {
            msgs = new ArrayList<>(size);
            Gson gson = new Gson();
            for (int i = 0; i < arr.size(); i++) {
                JsonObject jobj = GSONUtil.fromArray(arr, i);
                GSChatMsg msg = gson.fromJson(jobj, GSChatMsg.class);
                // The message id is set explicitly from each entry's id field.
                msg.setMid(GSONUtil.getString(jobj, "id"));
                msgs.add(msg);
            }
        }
        return msgs;
    }

    @Override
    public void onReceiveVerifyChatMessageCallback(String s, HashMap<String, String> map) { // 信任通过事件
        // 7113
        GSLog.d(TAG, "onReceiveVerifyChatMessageCallback(7113) called with: s = [" + s + "], hashMap = [" + map + "]");
        List<GSChatMsg> list = getVerfifyMsgs(s);
        if (chatEvent != null && list != null) {
            chatEvent.onChatVerifyPass(list);
        }
    }

    /**
     * Only the doc listeners are dropped. Every other listener field keeps its current value.
     */
    public void clean() {
        if (null != docEvents) {
            docEvents.clear();
        }
    }

    /**
     * Every failure is reported with the same code and a message prefixed with TAG and " cc ",
     * together with the name of the calling method.
     */
    private void failureRet(String msg, String method) {
        msg = TAG + " cc " + msg;
        GSCallbackUtil.onFail(null, -263263240, msg, method);
    }

    @Override
    public void onFGToAllMessage(String s) {

    }

    @Override
    public void onReceiveChatRoomMessage(int i, String s, HashMap<String, String> s1) {

    }
}
