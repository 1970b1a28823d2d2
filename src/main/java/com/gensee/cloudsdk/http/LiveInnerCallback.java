/*
 * Contract for pushing room events into the live room and for querying the local user. Event
 * methods cover login and refresh, live status and pull-stream URLs, room tags, settings and watch
 * config, server addresses, token timeout and kick-out, user and audience presence, push-stream
 * changes and permissions. The four methods that return values, getSelfUserId and the three isSelf
 * role checks, let event handlers ask who the local user is before acting.
 */
package com.gensee.cloudsdk.http;

import com.gensee.cloudsdk.entity.GSAudience;
import com.gensee.cloudsdk.entity.GSPushStreamMsg;
import com.gensee.cloudsdk.entity.GSUserInfo;
import com.gensee.cloudsdk.http.bean.login.BroadcastSettingInfo;
import com.gensee.cloudsdk.http.bean.login.LiveRoomTags;
import com.gensee.cloudsdk.http.bean.login.LoginResponseData;
import com.gensee.cloudsdk.http.bean.login.WatchConfig;
import com.gensee.cloudsdk.http.bean.login.pullstream.PullStreamUrl;
import com.calvovex.rtm.bean.GroupUserBaseInfo;
import com.calvovex.rtm.bean.RoomUserPermission;

import java.util.List;

/**
 * What the HTTP layer and the RTC/RTM event handlers report back to the live room (GSCloudLive).
 */
public interface LiveInnerCallback {

    void onCCLoginSuccess();

    void onCCConnected(boolean isConnected);

    void onCCDisconnected();

    /**
     * Paired with onLoginFail, which carries a numeric code and a message in place of the login
     * data.
     */
    void onLoginSuccess(LoginResponseData loginMsg);

    void onLoginFail(int code, String msg);

    void onLiveRefresh(LoginResponseData loginResData);

    void onWebcastInfoResponseData(LoginResponseData loginResData);

    void onLiveStatus(int liveStatus, String confId);

    void onLivePullStreamUrl(PullStreamUrl pullStreamUrl);

    void onLiveTags(List<LiveRoomTags> tags);

    void onLiveIntroduce(String description);

    void onLiveSetting(BroadcastSettingInfo settingInfo);

    void onWatchConfig(WatchConfig watchConfig);

    void onCVApiServer(String apiServer);

    void onIntercutApiServer(String apiServer);

    void onWebTokenTimeout();

    void onKickOut(String userId);

    void onLiveUserJoin(GSUserInfo userInfo);

    void onLiveUserLeave(GSUserInfo userInfo);

    void onAudienceJoin(GSAudience audience);

    void onAudienceLeave(GSAudience audience);

    void onAudienceRemoved(GSAudience audience);

    void onAudienceUpdate(GSAudience audience);

    void onAudienceNameChanged(GSAudience audience);

    /**
     * Receives a GSPushStreamMsg, whose used and streamStatus values tell a stream switch apart
     * from a stop.
     */
    void onLivePushStreamChange(GSPushStreamMsg pushMsg);

    /**
     * enable is an int, not a boolean; it comes with the user's base info and the changed
     * permission.
     */
    void onUserPermissionChanged(GroupUserBaseInfo user, RoomUserPermission permission, int enable);

    void onAuth(String userId, List<String> list);

    void addMsUserId(String userId);

    void onMcUserId(String mcUserId);

    String getSelfUserId();

    boolean isSelfAudience();

    boolean isSelfAssistant();

    boolean isSelfAnchor();
}
