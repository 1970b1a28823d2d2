/*
 * Callback contract through which the RTC client reports request results and server pushes to the
 * app, grouped as login, room, participant, message, local stream and remote stream events. Most
 * requests have a success method and a failure method. In the shown tasks each request calls
 * exactly one of the pair, chosen by AppserverResponse.isSuccess, through a null-safe handler
 * reference, so nothing is delivered when no handler is set. Failure methods about a specific
 * target echo it back (stream id, participant id, user list, period) so the app can match the
 * report to its request. The interface has no default methods, so an implementation must provide
 * all of them.
 */
package com.calvovex.rtc.callback;

import com.calvovex.adapter.jnipack.jniclass.DevNotify;
import com.calvovex.adapter.msgdefine.MsgStruct;
import com.calvovex.owt.conference.Participant;
import com.calvovex.owt.conference.RecordingStatus;
import com.calvovex.owt.conference.RemoteStream;
import com.calvovex.rtc.bean.PollPeriod;
import com.calvovex.rtc.bean.RemoteStreamWrapper;
import com.calvovex.rtc.bean.RoomInfo;
import com.calvovex.rtc.bean.StreamContain;
import com.calvovex.rtc.bean.VideoLayout;
import com.calvovex.rtc.internal.VideoSourceType;
import com.calvovex.rtm.bean.GroupDetail;
import com.calvovex.rtm.bean.GroupUserBaseInfo;
import com.calvovex.rtm.bean.InviteRejectReason;
import com.calvovex.rtm.bean.MessageStatus;
import com.calvovex.rtm.bean.RoomOwnerChangeReason;
import com.calvovex.rtm.bean.RoomPermission;
import com.calvovex.rtm.bean.RoomUserPermission;
import com.meet.adapter.mtsdk.VoiceLayout;

import org.webrtc.RTCStatsReport;

import java.util.List;

/**
 * RtcClient 的事件回调。失败回调带字符串错误码与描述；回调可能在 SDK 的后台线程上发生。
 */
public interface IRtcEventHandler {
    // 登录与连接
    void onLoginSuccess();

    /**
     * Receives only an error code, with no message text, unlike most other failure callbacks here.
     */
    void onLoginFailed(String errorCode);

    void logout();

    void onKickedOut();

    void onConnected();

    void onDisconnected();

    void onRtmServiceConnected();

    void onRtmServiceDisConnected();

    void onDevNotify(DevNotify devNotify);

    // 房间
    void onCreateRoomSuccess(String roomID);

    /**
     * createRoomTask calls either this or onCreateRoomSuccess, passing the errorCode and
     * errorMessage from the AppserverResponse of the room service.
     */
    void onCreateRoomFailed(String errorCode, String errorMsg);

    /**
     * RoomInfo's unset fields are null or 0, so check roomPower for null before reading
     * permissions.
     */
    void onJoinRoomSuccess(RoomInfo roomInfo);

    void onJoinRoomFailed(String errorCode, String errorMsg);

    void onJoinChatRoomFailed(String errorCode, String errorMsg);

    void onLeaveRoom();

    void endRoomSuccess();

    void endRoomFailed(String errorCode, String errorMsg);

    void onRoomEnd();

    void onRoomWillDestroy();

    void onRoomAudioChanged(int status);

    void onRoomDisconnected(String participantId);

    void onRoomReConnected();

    void getRoomInfoSuccess(RoomInfo roomInfo);

    void getRoomInfoFailed(String errorCode, String errorMsg);

    void getRoomDetailFailed(String errorCode, String errorMsg);

    void getRoomPowerAndParticipantsPowerSuccess(GroupDetail groupDetail);

    void getRoomPowerAndParticipantsPowerFailed(String errorCode, String errorMsg);

    void getRoomVideoLayoutSuccess(List<VoiceLayout> layouts);

    void getRoomVideoLayoutFailed(String errorCode, String errorMsg);

    /**
     * No layout is passed here. MtAdapterTools has already stored the new layout id in
     * RoomManager, so read it from RoomManager.getLayoutId.
     */
    void changeRoomVideoLayoutSuccess();

    /**
     * On this path RoomManager still holds the previous layout id.
     */
    void changeRoomVideoLayoutFailed(String errorCode, String errorMsg);

    void onRemoteStreamLayoutChanged(List<VideoLayout> layouts);

    /**
     * Receives the same PollPeriod given to setMixStreamPollPeriodJob, after RoomManager's polling
     * interval has been set to its seconds.
     */
    void onSetMixStreamPollPeriodSuccess(PollPeriod period);

    /**
     * The period is echoed back, and RoomManager's polling interval is left unchanged.
     */
    void onSetMixStreamPollPeriodFailed(PollPeriod period, String errorCode, String errorMsg);

    void onSetRoomAttrFailed(RoomPermission type, int value, String errorCode, String errorMsg);

    void onReceiveRoomAttrChange(RoomPermission permission, int value, int actMode);

    void startRecordingSuccess(String recordId);

    void startRecordingFailed(String errorCode, String errorMsg);

    void stopRecordingSuccess();

    void stopRecordingFailed(String errorCode, String errorMsg);

    void onNotifyRecording(RecordingStatus status);

    void getDepartmentDataFailed(String id, String errorCode, String errorMsg);

    // 参会者
    void onParticipantJoined(Participant participant);

    void onParticipantLeave(Participant participant);

    void onReceiveParticipantChanged(List<Participant> participants);

    void onReceiveParticipantNameChanged(GroupUserBaseInfo user);

    void onReceiveParticipantPowerChanged(GroupUserBaseInfo user, RoomUserPermission permission, int value);

    void onReceivePermissionApplyResult(GroupUserBaseInfo user, RoomUserPermission permission);

    void onSetParticipantPowerFailed(List<GroupUserBaseInfo> users, String errorCode, String errorMsg);

    /**
     * participantID is the id the caller asked to remove, echoed from kickOutParticipantJob.
     */
    void onKickOutParticipantSuccess(String participantID);

    void onKickOutParticipantFailed(String participantID, String errorCode, String errorMsg);

    void onInviteUserFailed(List<GroupUserBaseInfo> users, String errorCode, String errorMsg);

    void onCancelInviteUserFailed(List<GroupUserBaseInfo> users, String errorCode, String errorMsg);

    void onReceiveInvite(String roomId, String roomName, boolean isCancel);

    void onReceiveInviteResponse(List<GroupUserBaseInfo> users, boolean isAccept, InviteRejectReason reason);

    void onApplyJoinFailed(String roomId, String errorCode, String errorMsg);

    void onReceiveApplyJoin(List<GroupUserBaseInfo> users);

    void onReceiveApplyJoinResponse(boolean isAgree);

    void applyJoinGroupResponseFailed(String errorCode, String errorMsg);

    void onSetHostFailed(String cid, String uid, String errorCode, String errorMsg);

    void onRegainHostFailed(String errorCode, String errorMsg);

    void onReceiveHostChanged(GroupUserBaseInfo newHost, RoomOwnerChangeReason reason);

    void onReceiveChangeHostFailed(RoomOwnerChangeReason reason);

    /**
     * active echoes the flag the caller requested, not a value read back from the server.
     */
    void setVoiceActiveStatusSuccess(boolean active);

    void setVoiceActiveStatusFailed(String errorCode, String errorMsg);

    // 消息
    void onSendMessage(MsgStruct message);

    void onReceiveChatMessage(MsgStruct message);

    void onSendTextMessageFailed(String errorCode, String errorMsg);

    void onMessageStatusChange(String messageId, MessageStatus status);

    void onMessageReceived(String message, String from, String to);

    void onFileMessage(String json);

    // 本地流
    void onPublishSuccess(VideoSourceType videoSourceType, String publicationId);

    void onPublishFailed(VideoSourceType videoSourceType, String errorCode, String errorMsg);

    /**
     * AudioMuteCallback calls either this or the failure method below, depending on the OWT action
     * result.
     */
    void muteLocalAudioStreamSuccess();

    /**
     * errorCode is the OWT numeric code, converted to a string by AudioMuteCallback.
     */
    void muteLocalAudioStreamFailed(String errorCode, String errorMsg);

    void unmuteLocalAudioStreamSuccess();

    void unmuteLocalAudioStreamFailed(String errorCode, String errorMsg);

    void muteLocalVideoStreamSuccess();

    void muteLocalVideoStreamFailed(String errorCode, String errorMsg);

    void unmuteLocalVideoStreamSuccess();

    void unmuteLocalVideoStreamFailed(String errorCode, String errorMsg);

    void onSwitchCameraFailed(String errorCode, String errorMsg);

    void attachLocalFailed(String errorCode, String errorMsg);

    /**
     * The report is tagged with the VideoSourceType that was queried, so one handler can tell
     * apart stats for different source types.
     */
    void getLocalStreamStatsSuccess(VideoSourceType videoSourceType, RTCStatsReport report);

    void getLocalStreamStatsFailed(VideoSourceType videoSourceType, String errorCode, String errorMsg);

    /**
     * Identifies the channel only by its key; no error code or message is supplied.
     */
    void onChannelFailed(String key);

    void onChannelClosed(String key);

    // 远端流
    void onStreamAdd(RemoteStreamWrapper streamWrapper);

    void onStreamEnded(RemoteStreamWrapper streamWrapper);

    /**
     * streamContain names the track that changed and isOn gives its new state; origin is passed
     * through as a string.
     */
    void onStreamUpdate(String streamId, StreamContain streamContain, boolean isOn, String origin);

    void onSubscribeSuccess(RemoteStream remoteStream, String subscriptionId);

    void onSubscribeFailed(String streamId, String errorCode, String errorMsg);

    void unSubscribeSuccess(String streamId);

    void unSubscribeFailed(String streamId, String errorCode, String errorMsg);

    void onSwitchResolutionSuccess(String streamId);

    void onSwitchResolutionFailed(String streamId, String errorCode, String errorMsg);

    void muteRemoteAudioStreamFailed(String streamId, String errorCode, String errorMsg);

    void unmuteRemoteAudioStreamSuccess(String streamId);

    void unmuteRemoteAudioStreamFailed(String streamId, String errorCode, String errorMsg);

    /**
     * One method covers both remote video mute and unmute, told apart by the mute flag.
     */
    void muteRemoteVideoStreamSuccess(String streamId, boolean mute);

    void muteRemoteVideoStreamFailed(String streamId, boolean mute, String errorCode, String errorMsg);

    /**
     * The org.webrtc stats report is matched to the request by the stream id it carries.
     */
    void getStreamStatsSuccess(String streamId, RTCStatsReport report);

    void getStreamStatsFailed(String streamId, String errorCode, String errorMsg);
}
