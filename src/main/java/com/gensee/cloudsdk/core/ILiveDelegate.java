/*
 * Declares the shared context each module is built on: login data, role checks, the main-control
 * user id, the RTM, RTC and HTTP clients, and relays for user, role, name and kick-out events.
 * BaseModule keeps one instance and registers itself through addModule. GSChatImpl reads getData,
 * the role checks, getRtmClient and getHttpApi from it.
 */
package com.gensee.cloudsdk.core;

import com.gensee.cloudsdk.callback.GSVideoEvent;
import com.gensee.cloudsdk.core.mic.GSAudioTalk;
import com.gensee.cloudsdk.doc.DocManager;
import com.gensee.cloudsdk.entity.GSUserInfo;
import com.gensee.cloudsdk.entity.joinparam.GSJoinParam;
import com.gensee.cloudsdk.http.GSHttpManager;
import com.gensee.cloudsdk.http.bean.login.LoginResponseData;
import com.gensee.cloudsdk.stream.GSShareVideoRender;
import com.calvovex.rtc.RtcClient;
import com.calvovex.rtm.RtmClient;

public interface ILiveDelegate {

    void addMsUserId(String msUserId);

    void removeMsUserId(String msUserId);

    boolean hasShowControl(String showControlId);

    boolean isSelfMainControll();

    boolean isSelfShowControll();

    String getMcUserId();

    void setMcUserId(String mcUserId);

    void onMcUserId(String mcUserId);

    GSLiveEvent getLiveEvent();

    /**
     * GSChatImpl returns early or logs when this is null, but BaseModule.sendCmdMsg reads the chat
     * room id from it directly, so command sends need it non-null.
     */
    LoginResponseData getData();

    boolean isSelfAnchor();

    boolean isSelfAudience();

    boolean isSelfGuest();

    boolean isSelfAssistant();


    boolean isSelfSpecialGuest();

    boolean isNotAudience();

    boolean isLogin();

    boolean isLiving();

    /**
     * Called from the BaseModule constructor, so every module registers when it is constructed.
     */
    void addModule(BaseModule module);

    RtmClient getRtmClient();

    GSHttpManager getHttpApi();

    void onLiveUserJoin(GSUserInfo userInfo);

    DocManager getHtmDocManager();

    String getUserId();

    String getWebcastId();

    String getMeetingId();

    void onJoinLiveFailure(int failCode, String msg);

    GSAudioTalk getAudioTalk();

    RtcClient getRtcClient();

    void onKickOut(String extraInfo);

    void onLiveUserLeave(GSUserInfo userInfo);

    GSJoinParam getJoinParam();

    void onUpdateRole(int type);

    void onUpdateName(String name);

    GSShareVideoRender getShareVideoRender();

    GSVideoEvent getVideoEvent();

    void onRefreshManagerUserList();

}
