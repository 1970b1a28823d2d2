/*
 * Lazily created singleton that turns each MtSdk call into an AppserverResponse, keeping
 * resultInfo only when the code is 200. authAccessToken must run first, because every later
 * request sends the stored accessToken; createRoomTask does this before calling createRoom.
 * joinRoom saves the room and session tokens, and refreshSession later replaces the session token
 * on an RxJava io thread. Room-scoped requests read RoomManager's room id at call time. After
 * RoomManager.destroyInstance they therefore see a fresh instance holding its default id.
 */
package com.calvovex.rtc.internal;

import com.calvovex.adapter.jnipack.jniclass.LoginUser;
import com.calvovex.owt.base.ActionCallback;
import com.calvovex.owt.base.OwtError;
import com.calvovex.rtc.bean.AppserverResponse;
import com.calvovex.rtc.constants.ConstantKt;
import com.calvovex.rtm.base.LogUtil;
import com.calvovex.rtm.managers.LoginManager;
import com.meet.adapter.mtsdk.MtResult;
import com.meet.adapter.mtsdk.MtSdk;
import com.meet.adapter.mtsdk.VoiceLayout;
import com.meet.adapter.mtsdk.docshare.DocShareInfoRes;

import org.json.JSONObject;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 会议服务（mtsdk）的请求：用登录用户换取访问token，再以当前房间（RoomManager）发起请求，
 * 加入房间与刷新房间信息时把房间信息写回 RoomManager。请求是阻塞的，在后台线程调用。
 */
public class MtAdapterTools {
    private static final String TAG = "MtAdapterTools";
    /**
     * Marked volatile so the double-checked locking in get publishes a fully built instance.
     */
    private static volatile MtAdapterTools instance;

    /**
     * Read only by authAccessToken, so setServer affects the next token exchange, not requests
     * that use a token already obtained.
     */
    private volatile String server = ConstantKt.getAPP_SERVER_URL();
    /**
     * Empty until authAccessToken succeeds, and reset to empty when no user is logged in or the
     * exchange returns null.
     */
    private volatile String accessToken = "";
    private volatile String sessionToken = "";
    /**
     * Set only by a successful joinRoom; on failure the earlier value stays.
     */
    private volatile String roomToken = "";

    public static MtAdapterTools get() {
        if (instance == null) {
            synchronized (MtAdapterTools.class) {
                // This second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new MtAdapterTools();
                }
            }
        }
        return instance;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getRoomToken() {
        return roomToken;
    }

    /**
     * 以最后登录的用户换取访问token，未登录时token为空，之后的请求都会失败
     */
    public void authAccessToken() {
        LoginUser user = LoginManager.getInstance().getLastLogedUser();
        String token = user == null ? null : MtSdk.authAccessToken(server, user.m_sUid, user.m_sAuthsid);
        accessToken = token == null ? "" : token;
    }

    public AppserverResponse<String> createRoom(String roomName) {
        MtResult result = MtSdk.createRoom(accessToken, roomName);
        // optString yields an empty string when roomId is missing, and response drops the value
        // unless the code is 200.
        return response(result, result.data.optString("roomId"));
    }

    public AppserverResponse<String> joinRoom(String roomId, boolean forceJoin) {
        MtResult result = MtSdk.joinRoom(accessToken, roomId, forceJoin);
        // Tokens and room details are saved only on 200. On any other code the previous tokens
        // remain and the response carries null.
        if (result.code == 200) {
            roomToken = result.data.optString("roomToken");
            sessionToken = result.data.optString("sessionToken");
            saveRoom(result.data);
        }
        return response(result, roomToken);
    }

    /**
     * 刷新房间信息
     */
    public AppserverResponse<Boolean> getRoomInfo() {
        // Uses whatever room id RoomManager holds now, so it only makes sense after a join or an
        // earlier saveRoom.
        MtResult result = MtSdk.roomInfo(accessToken, RoomManager.getInstance().getRoomId());
        if (result.code == 200) {
            saveRoom(result.data);
        }
        return response(result, result.code == 200);
    }

    /**
     * 刷新房间状态（全员静音、录制、布局）
     */
    public AppserverResponse<Boolean> getRoomStatus() {
        // Makes the same server call as getRoomInfo but copies only the audio, record and layout
        // state, leaving the other room fields as they were.
        MtResult result = MtSdk.roomInfo(accessToken, RoomManager.getInstance().getRoomId());
        if (result.code == 200) {
            RoomManager room = RoomManager.getInstance();
            // A missing allAudioActive key counts as true, matching RoomManager's initial value.
            room.setAllAudioActive(result.data.optBoolean("allAudioActive", true));
            room.setRecordId(result.data.optString("recordId"));
            room.setLayoutId(result.data.optString("layoutId"));
        }
        return response(result, result.code == 200);
    }

    /**
     * Overwrites thirteen RoomManager fields: missing strings become empty, missing numbers become
     * 0 and a missing allAudioActive becomes true. The short links, party limit, resolution,
     * multiview, SIP URL and the lock and rename flags are not touched.
     */
    private void saveRoom(JSONObject data) {
        RoomManager room = RoomManager.getInstance();
        room.setRoomId(data.optString("roomId"));
        room.setName(data.optString("name"));
        room.setTopic(data.optString("topic"));
        room.setGroupId(data.optString("groupId"));
        room.setGroupCid(data.optString("groupCid"));
        room.setCompere(data.optString("compere"));
        room.setHostUid(data.optString("hostUid"));
        room.setInitiator(data.optString("initiator"));
        room.setCreatedTime(data.optLong("createdTime"));
        room.setRecordId(data.optString("recordId"));
        room.setPollingInterval(data.optInt("pollingInterval"));
        room.setLayoutId(data.optString("layoutId"));
        room.setAllAudioActive(data.optBoolean("allAudioActive", true));
    }

    public List<VoiceLayout> getRoomVideoLayout() {
        List<VoiceLayout> layouts = MtSdk.layouts(accessToken, RoomManager.getInstance().getRoomId());
        // The list is cached in RoomManager as returned, without a status check, and also handed
        // back to the caller.
        RoomManager.getInstance().setAllVideoLayout(layouts);
        return layouts;
    }

    public AppserverResponse<Boolean> deleteRoom() {
        MtResult result = MtSdk.deleteRoom(accessToken, RoomManager.getInstance().getRoomId());
        return response(result, result.code == 200);
    }

    public AppserverResponse<Boolean> postRoomStreamAudioStatus(String streamId, boolean enable) {
        // The boolean before enable picks the track: true here for audio, false in
        // postRoomStreamVideoStatus for video.
        MtResult result = MtSdk.setStreamStatus(accessToken, RoomManager.getInstance().getRoomId(), streamId, true, enable);
        return response(result, result.code == 200);
    }

    public AppserverResponse<Boolean> postRoomStreamVideoStatus(String streamId, boolean enable) {
        MtResult result = MtSdk.setStreamStatus(accessToken, RoomManager.getInstance().getRoomId(), streamId, false, enable);
        return response(result, result.code == 200);
    }

    /**
     * 开始录制，成功时返回录制id
     */
    public AppserverResponse<String> postStartRecording(String videoStreamId, String audioStreamId) {
        MtResult result = MtSdk.startRecording(accessToken, RoomManager.getInstance().getRoomId(), videoStreamId, audioStreamId);
        // Does not update RoomManager's recordId; getRoomStatus or getRoomInfo copies it in on a
        // later refresh.
        return response(result, result.data.optString("recordId"));
    }

    public AppserverResponse<Boolean> postStopRecording() {
        MtResult result = MtSdk.stopRecording(accessToken, RoomManager.getInstance().getRoomId());
        return response(result, result.code == 200);
    }

    public AppserverResponse<Boolean> kickOutParticipant(String participantId) {
        MtResult result = MtSdk.kickOut(accessToken, RoomManager.getInstance().getRoomId(), participantId);
        return response(result, result.code == 200);
    }

    public AppserverResponse<Boolean> changeRoomVideoLayout(String layoutId) {
        MtResult result = MtSdk.changeLayout(accessToken, RoomManager.getInstance().getRoomId(), layoutId);
        if (result.code == 200) {
            // The layout is cached only after the server accepts it, so a rejected layout is never
            // stored.
            RoomManager.getInstance().setLayoutId(layoutId);
        }
        return response(result, result.code == 200);
    }

    public AppserverResponse<Boolean> setMixStreamPollPeriod(int seconds) {
        MtResult result = MtSdk.setPollingInterval(accessToken, RoomManager.getInstance().getRoomId(), seconds);
        if (result.code == 200) {
            RoomManager.getInstance().setPollingInterval(seconds);
        }
        return response(result, result.code == 200);
    }

    public AppserverResponse<Boolean> setVoiceActiveStatus(boolean active) {
        MtResult result = MtSdk.setVoiceActive(accessToken, RoomManager.getInstance().getRoomId(), active);
        return response(result, result.code == 200);
    }

    public DocShareInfoRes getShareDocInfo() {
        return MtSdk.shareDocInfo(accessToken, RoomManager.getInstance().getRoomId());
    }

    /**
     * 在io线程刷新会话token，成功后保存新的token
     */
    public Disposable refreshSession(ActionCallback<SessionInfo> callback) {
        // sessionToken is read when the callable runs on the io thread. With no observeOn, the
        // callback runs there too. Disposing the returned Disposable stops delivery.
        return Observable.fromCallable(() -> MtSdk.refreshSession(sessionToken))
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    if (result.code == 200) {
                        sessionToken = result.data.optString("sessionToken");
                        callback.onSuccess(new SessionInfo(sessionToken));
                    } else {
                        callback.onFailure(new OwtError(result.code, result.message));
                    }
                }, error -> {
                    LogUtil.e(TAG, "refreshSession", error);
                    // Thrown errors map to code 0; a null message becomes the text null through
                    // String.valueOf.
                    callback.onFailure(new OwtError(0, String.valueOf(error.getMessage())));
                });
    }

    private static <T> AppserverResponse<T> response(MtResult result, T resultInfo) {
        // code, message and errorCode are always copied, but resultInfo only on 200. For example,
        // code 403 with a recordId present still yields a null resultInfo.
        return new AppserverResponse<>(result.code, result.message, result.errorCode, result.code == 200 ? resultInfo : null);
    }
}
