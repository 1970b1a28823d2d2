/*
 * Fans the RTC client's callbacks out to up to five receivers, each set through its own setter,
 * plus a shared audio talk object. Every forward is guarded by a null check, so a receiver that is
 * not set simply misses that event and nothing keeps it for later. When one event goes to two
 * receivers, the room callback or rtcStreamEvent is always called first. Local and remote stats
 * results are also converted and posted to SignalLiveData.
 */
package com.gensee.cloudsdk.core;

import com.gensee.cloudsdk.callback.GSStreamEvent;
import com.gensee.cloudsdk.callback.GSUserEvent;
import com.gensee.cloudsdk.core.mic.GSAudioTalk;
import com.gensee.cloudsdk.http.LiveInnerCallback;
import com.gensee.cloudsdk.operation.IYsRoomCallback;
import com.gensee.cloudsdk.signal.SignalLiveData;
import com.gensee.cloudsdk.stream.IRTCStreamEvent;
import com.gensee.cloudsdk.util.GSLog;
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
import com.calvovex.rtc.callback.IRtcEventHandler;
import com.calvovex.rtc.internal.VideoSourceType;
import com.calvovex.rtc.signal.EventSignalInfo;
import com.calvovex.rtc.signal.EventSignalInfoType;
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
 * Receives the RTC client's events and hands them on: room and participant events to the role
 * operation of the join (IYsRoomCallback), stream events to the stream manager and the registered
 * GSStreamEvent, participant events to GSUserEvent, power changes to the live room. Events nothing
 * in the live room uses are dropped.
 */
public class RtcEventHandlerImpl implements IRtcEventHandler {
    private static final String TAG = "RtcEventHandlerImpl";

    /**
     * Only onRoomAudioChanged uses audioTalk, to close the mic when the room is muted; every field
     * starts null until its setter runs.
     */
    private GSAudioTalk audioTalk;
    /**
     * Told only about participant permission changes.
     */
    private LiveInnerCallback innerCallback;
    /**
     * Gets stream add, stream end and subscribe success only, each before streamEvent.
     */
    private IRTCStreamEvent rtcStreamEvent;
    private GSStreamEvent streamEvent;
    /**
     * Gets participant joins, leaves and name changes.
     */
    private GSUserEvent userEvent;
    /**
     * Gets join results, room disconnect and reconnect, participant changes and host changes.
     */
    private IYsRoomCallback ysRoomCallback;

    /**
     * Each setter only stores the reference; passing null detaches that receiver, and later events
     * then skip it.
     */
    public void setAudioTalk(GSAudioTalk audioTalk) {
        this.audioTalk = audioTalk;
    }

    public void setInnerCallback(LiveInnerCallback innerCallback) {
        this.innerCallback = innerCallback;
    }

    public void setRtcStreamEvent(IRTCStreamEvent rtcStreamEvent) {
        this.rtcStreamEvent = rtcStreamEvent;
    }

    public void setStreamEvent(GSStreamEvent streamEvent) {
        this.streamEvent = streamEvent;
    }

    public void setUserEvent(GSUserEvent userEvent) {
        this.userEvent = userEvent;
    }

    public void setYsRoomCallback(IYsRoomCallback ysRoomCallback) {
        this.ysRoomCallback = ysRoomCallback;
    }

    /**
     * Login, connection, RTM service, device notice and room creation callbacks are not acted on
     * here; each override from here through onCreateRoomFailed is empty.
     */
    @Override
    public void onLoginSuccess() {
    }

    @Override
    public void onLoginFailed(String errorCode) {
    }

    @Override
    public void logout() {
    }

    @Override
    public void onKickedOut() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onRtmServiceConnected() {
    }

    @Override
    public void onRtmServiceDisConnected() {
    }

    @Override
    public void onDevNotify(DevNotify devNotify) {
    }

    @Override
    public void onCreateRoomSuccess(String roomID) {
    }

    @Override
    public void onCreateRoomFailed(String errorCode, String errorMsg) {
    }

    /**
     * Join success goes only to the role operation, with the room info passed unchanged.
     */
    @Override
    public void onJoinRoomSuccess(RoomInfo roomInfo) {
        if (ysRoomCallback != null) {
            ysRoomCallback.onJoinRoomSuccess(roomInfo);
        }
    }

    /**
     * The failure is logged even when no room callback is set, so it still shows up in the log.
     */
    @Override
    public void onJoinRoomFailed(String errorCode, String errorMsg) {
        GSLog.e(TAG, "onJoinRoomFailed code=" + errorCode + " msg=" + errorMsg);
        if (ysRoomCallback != null) {
            ysRoomCallback.onJoinRoomFailed(errorCode, errorMsg);
        }
    }

    /**
     * Chat-room join failures, leaving, and ending or destroying the room are not forwarded; each
     * override through onRoomWillDestroy is empty.
     */
    @Override
    public void onJoinChatRoomFailed(String errorCode, String errorMsg) {
    }

    @Override
    public void onLeaveRoom() {
    }

    @Override
    public void endRoomSuccess() {
    }

    @Override
    public void endRoomFailed(String errorCode, String errorMsg) {
    }

    @Override
    public void onRoomEnd() {
    }

    @Override
    public void onRoomWillDestroy() {
    }

    /**
     * A zero status does nothing here, so lifting a room mute never reopens the mic.
     */
    @Override
    public void onRoomAudioChanged(int status) {
        // A non-zero status mutes the whole room: an open mic is closed.
        if (status != 0 && audioTalk != null) {
            // closeMic returns early when no mic is open, yet the notice below still fires on
            // every non-zero status, so the audio event hears of the room mute even when its mic
            // was already closed.
            audioTalk.closeMic();
            if (audioTalk.getAudioEvent() != null) {
                audioTalk.getAudioEvent().onLiveRoomMicDisable();
            }
        }
    }

    /**
     * Disconnect and reconnect reach only the room callback; the participant id is passed as
     * given.
     */
    @Override
    public void onRoomDisconnected(String participantId) {
        if (ysRoomCallback != null) {
            ysRoomCallback.onRoomDisconnected(participantId);
        }
    }

    @Override
    public void onRoomReConnected() {
        if (ysRoomCallback != null) {
            ysRoomCallback.onRoomReConnected();
        }
    }

    /**
     * Room info, power, layout, poll period, room attribute, recording and department results are
     * dropped; each override through getDepartmentDataFailed is empty.
     */
    @Override
    public void getRoomInfoSuccess(RoomInfo roomInfo) {
    }

    @Override
    public void getRoomInfoFailed(String errorCode, String errorMsg) {
    }

    @Override
    public void getRoomDetailFailed(String errorCode, String errorMsg) {
    }

    @Override
    public void getRoomPowerAndParticipantsPowerSuccess(GroupDetail groupDetail) {
    }

    @Override
    public void getRoomPowerAndParticipantsPowerFailed(String errorCode, String errorMsg) {
    }

    @Override
    public void getRoomVideoLayoutSuccess(List<VoiceLayout> layouts) {
    }

    @Override
    public void getRoomVideoLayoutFailed(String errorCode, String errorMsg) {
    }

    @Override
    public void changeRoomVideoLayoutSuccess() {
    }

    @Override
    public void changeRoomVideoLayoutFailed(String errorCode, String errorMsg) {
    }

    @Override
    public void onRemoteStreamLayoutChanged(List<VideoLayout> layouts) {
    }

    @Override
    public void onSetMixStreamPollPeriodSuccess(PollPeriod period) {
    }

    @Override
    public void onSetMixStreamPollPeriodFailed(PollPeriod period, String errorCode, String errorMsg) {
    }

    @Override
    public void onSetRoomAttrFailed(RoomPermission type, int value, String errorCode, String errorMsg) {
    }

    @Override
    public void onReceiveRoomAttrChange(RoomPermission permission, int value, int actMode) {
    }

    @Override
    public void startRecordingSuccess(String recordId) {
    }

    @Override
    public void startRecordingFailed(String errorCode, String errorMsg) {
    }

    @Override
    public void stopRecordingSuccess() {
    }

    @Override
    public void stopRecordingFailed(String errorCode, String errorMsg) {
    }

    @Override
    public void onNotifyRecording(RecordingStatus status) {
    }

    @Override
    public void getDepartmentDataFailed(String id, String errorCode, String errorMsg) {
    }

    /**
     * The room callback is told first, then userEvent, both with the same participant object.
     */
    @Override
    public void onParticipantJoined(Participant participant) {
        if (ysRoomCallback != null) {
            ysRoomCallback.onParticipantJoined(participant);
        }
        if (userEvent != null) {
            userEvent.onParticipantJoined(participant);
        }
    }

    /**
     * Leaves follow the same order as joins.
     */
    @Override
    public void onParticipantLeave(Participant participant) {
        if (ysRoomCallback != null) {
            ysRoomCallback.onParticipantLeave(participant);
        }
        if (userEvent != null) {
            userEvent.onParticipantLeave(participant);
        }
    }

    /**
     * The changed list is dropped: the room callback only learns that something changed, and
     * userEvent is not told.
     */
    @Override
    public void onReceiveParticipantChanged(List<Participant> participants) {
        if (ysRoomCallback != null) {
            ysRoomCallback.onReceiveParticipantChanged();
        }
    }

    /**
     * A name change reaches userEvent as a general onParticipantChanged.
     */
    @Override
    public void onReceiveParticipantNameChanged(GroupUserBaseInfo user) {
        if (ysRoomCallback != null) {
            ysRoomCallback.onReceiveParticipantNameChanged(user);
        }
        if (userEvent != null) {
            userEvent.onParticipantChanged(user);
        }
    }

    /**
     * Power changes go to the room callback and then the inner callback, each with the same user,
     * permission and value.
     */
    @Override
    public void onReceiveParticipantPowerChanged(GroupUserBaseInfo user, RoomUserPermission permission, int value) {
        if (ysRoomCallback != null) {
            ysRoomCallback.onReceiveParticipantPowerChanged(user, permission, value);
        }
        if (innerCallback != null) {
            innerCallback.onUserPermissionChanged(user, permission, value);
        }
    }

    /**
     * Permission applications, power-setting failures, kicks, invites, join applications and host
     * requests are dropped; every override through onRegainHostFailed is empty.
     */
    @Override
    public void onReceivePermissionApplyResult(GroupUserBaseInfo user, RoomUserPermission permission) {
    }

    @Override
    public void onSetParticipantPowerFailed(List<GroupUserBaseInfo> users, String errorCode, String errorMsg) {
    }

    @Override
    public void onKickOutParticipantSuccess(String participantID) {
    }

    @Override
    public void onKickOutParticipantFailed(String participantID, String errorCode, String errorMsg) {
    }

    @Override
    public void onInviteUserFailed(List<GroupUserBaseInfo> users, String errorCode, String errorMsg) {
    }

    @Override
    public void onCancelInviteUserFailed(List<GroupUserBaseInfo> users, String errorCode, String errorMsg) {
    }

    @Override
    public void onReceiveInvite(String roomId, String roomName, boolean isCancel) {
    }

    @Override
    public void onReceiveInviteResponse(List<GroupUserBaseInfo> users, boolean isAccept, InviteRejectReason reason) {
    }

    @Override
    public void onApplyJoinFailed(String roomId, String errorCode, String errorMsg) {
    }

    @Override
    public void onReceiveApplyJoin(List<GroupUserBaseInfo> users) {
    }

    @Override
    public void onReceiveApplyJoinResponse(boolean isAgree) {
    }

    @Override
    public void applyJoinGroupResponseFailed(String errorCode, String errorMsg) {
    }

    @Override
    public void onSetHostFailed(String cid, String uid, String errorCode, String errorMsg) {
    }

    @Override
    public void onRegainHostFailed(String errorCode, String errorMsg) {
    }

    /**
     * Only the room callback hears of a new host.
     */
    @Override
    public void onReceiveHostChanged(GroupUserBaseInfo newHost, RoomOwnerChangeReason reason) {
        if (ysRoomCallback != null) {
            ysRoomCallback.onReceiveHostChanged(newHost, reason);
        }
    }

    /**
     * Failed host changes, voice activity results, chat sending and receiving, message status and
     * file messages are dropped; each override through onFileMessage is empty.
     */
    @Override
    public void onReceiveChangeHostFailed(RoomOwnerChangeReason reason) {
    }

    @Override
    public void setVoiceActiveStatusSuccess(boolean active) {
    }

    @Override
    public void setVoiceActiveStatusFailed(String errorCode, String errorMsg) {
    }

    @Override
    public void onSendMessage(MsgStruct message) {
    }

    @Override
    public void onReceiveChatMessage(MsgStruct message) {
    }

    @Override
    public void onSendTextMessageFailed(String errorCode, String errorMsg) {
    }

    @Override
    public void onMessageStatusChange(String messageId, MessageStatus status) {
    }

    @Override
    public void onMessageReceived(String message, String from, String to) {
    }

    @Override
    public void onFileMessage(String json) {
    }

    /**
     * Any source other than CAMERA counts as screen capture, and only the camera path passes on
     * the publication id.
     */
    @Override
    public void onPublishSuccess(VideoSourceType videoSourceType, String publicationId) {
        if (streamEvent != null) {
            if (videoSourceType == VideoSourceType.CAMERA) {
                streamEvent.onPublishCameraSuccess(publicationId);
            } else {
                streamEvent.publishScreenCaptureSuccess();
            }
        }
    }

    /**
     * Failures use the same mapping: CAMERA goes to the camera callback, anything else to the
     * screen capture one.
     */
    @Override
    public void onPublishFailed(VideoSourceType videoSourceType, String errorCode, String errorMsg) {
        if (streamEvent != null) {
            if (videoSourceType == VideoSourceType.CAMERA) {
                streamEvent.onPublishCameraFailed(errorCode, errorMsg);
            } else {
                streamEvent.publishScreenCaptureFailed(errorCode, errorMsg);
            }
        }
    }

    /**
     * The local audio and video mute and unmute results here and below each go to streamEvent
     * alone, unchanged.
     */
    @Override
    public void muteLocalAudioStreamSuccess() {
        if (streamEvent != null) {
            streamEvent.muteLocalAudioStreamSuccess();
        }
    }

    @Override
    public void muteLocalAudioStreamFailed(String errorCode, String errorMsg) {
        if (streamEvent != null) {
            streamEvent.muteLocalAudioStreamFailed(errorCode, errorMsg);
        }
    }

    @Override
    public void unmuteLocalAudioStreamSuccess() {
        if (streamEvent != null) {
            streamEvent.unmuteLocalAudioStreamSuccess();
        }
    }

    @Override
    public void unmuteLocalAudioStreamFailed(String errorCode, String errorMsg) {
        if (streamEvent != null) {
            streamEvent.unmuteLocalAudioStreamFailed(errorCode, errorMsg);
        }
    }

    @Override
    public void muteLocalVideoStreamSuccess() {
        if (streamEvent != null) {
            streamEvent.muteLocalVideoStreamSuccess();
        }
    }

    @Override
    public void muteLocalVideoStreamFailed(String errorCode, String errorMsg) {
        if (streamEvent != null) {
            streamEvent.muteLocalVideoStreamFailed(errorCode, errorMsg);
        }
    }

    @Override
    public void unmuteLocalVideoStreamSuccess() {
        if (streamEvent != null) {
            streamEvent.unmuteLocalVideoStreamSuccess();
        }
    }

    @Override
    public void unmuteLocalVideoStreamFailed(String errorCode, String errorMsg) {
        if (streamEvent != null) {
            streamEvent.unmuteLocalVideoStreamFailed(errorCode, errorMsg);
        }
    }

    /**
     * Camera switch and attach failures are dropped.
     */
    @Override
    public void onSwitchCameraFailed(String errorCode, String errorMsg) {
    }

    @Override
    public void attachLocalFailed(String errorCode, String errorMsg) {
    }

    /**
     * For example, a CAMERA report becomes a LOCAL_CAMERA EventSignalInfo, while any other source
     * becomes LOCAL_SCREEN.
     */
    @Override
    public void getLocalStreamStatsSuccess(VideoSourceType videoSourceType, RTCStatsReport report) {
        EventSignalInfoType type = videoSourceType == VideoSourceType.CAMERA ? EventSignalInfoType.LOCAL_CAMERA : EventSignalInfoType.LOCAL_SCREEN;
        EventSignalInfo signalInfo = EventSignalInfo.fromReport(type, report);
        // The converted stats are posted even when streamEvent is unset, and streamEvent receives
        // that same converted object rather than the raw report.
        SignalLiveData.INSTANCE.postValue(signalInfo);
        if (streamEvent != null) {
            streamEvent.getLocalStreamStatsSuccess(videoSourceType, signalInfo);
        }
    }

    /**
     * A stats failure goes only to streamEvent; nothing is posted to SignalLiveData.
     */
    @Override
    public void getLocalStreamStatsFailed(VideoSourceType videoSourceType, String errorCode, String errorMsg) {
        if (streamEvent != null) {
            streamEvent.getLocalStreamStatsFailed(videoSourceType, errorCode, errorMsg);
        }
    }

    /**
     * Channel failures and closes are dropped.
     */
    @Override
    public void onChannelFailed(String key) {
    }

    @Override
    public void onChannelClosed(String key) {
    }

    /**
     * rtcStreamEvent sees a new remote stream before streamEvent does; the same order holds for
     * stream end.
     */
    @Override
    public void onStreamAdd(RemoteStreamWrapper streamWrapper) {
        if (rtcStreamEvent != null) {
            rtcStreamEvent.onStreamAdd(streamWrapper);
        }
        if (streamEvent != null) {
            streamEvent.onStreamAdd(streamWrapper);
        }
    }

    @Override
    public void onStreamEnded(RemoteStreamWrapper streamWrapper) {
        if (rtcStreamEvent != null) {
            rtcStreamEvent.onStreamEnded(streamWrapper);
        }
        if (streamEvent != null) {
            streamEvent.onStreamEnded(streamWrapper);
        }
    }

    /**
     * Stream updates skip rtcStreamEvent and go to streamEvent alone.
     */
    @Override
    public void onStreamUpdate(String streamId, StreamContain streamContain, boolean isOn, String origin) {
        if (streamEvent != null) {
            streamEvent.onStreamUpdate(streamId, streamContain, isOn, origin);
        }
    }

    /**
     * Only a successful subscribe reaches rtcStreamEvent; subscribe failures and unsubscribe
     * results below go to streamEvent alone.
     */
    @Override
    public void onSubscribeSuccess(RemoteStream remoteStream, String subscriptionId) {
        if (rtcStreamEvent != null) {
            rtcStreamEvent.onSubscribeSuccess(remoteStream, subscriptionId);
        }
        if (streamEvent != null) {
            streamEvent.onSubscribeSuccess(remoteStream, subscriptionId);
        }
    }

    @Override
    public void onSubscribeFailed(String streamId, String errorCode, String errorMsg) {
        if (streamEvent != null) {
            streamEvent.onSubscribeFailed(streamId, errorCode, errorMsg);
        }
    }

    @Override
    public void unSubscribeSuccess(String streamId) {
        if (streamEvent != null) {
            streamEvent.unSubscribeSuccess(streamId);
        }
    }

    @Override
    public void unSubscribeFailed(String streamId, String errorCode, String errorMsg) {
        if (streamEvent != null) {
            streamEvent.unSubscribeFailed(streamId, errorCode, errorMsg);
        }
    }

    /**
     * Resolution switch results go only to streamEvent.
     */
    @Override
    public void onSwitchResolutionSuccess(String streamId) {
        if (streamEvent != null) {
            streamEvent.onSwitchResolutionSuccess(streamId);
        }
    }

    @Override
    public void onSwitchResolutionFailed(String streamId, String errorCode, String errorMsg) {
        if (streamEvent != null) {
            streamEvent.onSwitchResolutionFailed(streamId, errorCode, errorMsg);
        }
    }

    /**
     * Remote audio mute failures and unmute results go only to streamEvent, with the stream id
     * unchanged.
     */
    @Override
    public void muteRemoteAudioStreamFailed(String streamId, String errorCode, String errorMsg) {
        if (streamEvent != null) {
            streamEvent.muteRemoteAudioStreamFailed(streamId, errorCode, errorMsg);
        }
    }

    @Override
    public void unmuteRemoteAudioStreamSuccess(String streamId) {
        if (streamEvent != null) {
            streamEvent.unmuteRemoteAudioStreamSuccess(streamId);
        }
    }

    @Override
    public void unmuteRemoteAudioStreamFailed(String streamId, String errorCode, String errorMsg) {
        if (streamEvent != null) {
            streamEvent.unmuteRemoteAudioStreamFailed(streamId, errorCode, errorMsg);
        }
    }

    /**
     * Remote video mute results are dropped.
     */
    @Override
    public void muteRemoteVideoStreamSuccess(String streamId, boolean mute) {
    }

    @Override
    public void muteRemoteVideoStreamFailed(String streamId, boolean mute, String errorCode, String errorMsg) {
    }

    /**
     * Every remote report is typed REMOTE; fromReport is given only the type and the report, so
     * the stream id travels only in the streamEvent call.
     */
    @Override
    public void getStreamStatsSuccess(String streamId, RTCStatsReport report) {
        EventSignalInfo signalInfo = EventSignalInfo.fromReport(EventSignalInfoType.REMOTE, report);
        SignalLiveData.INSTANCE.postValue(signalInfo);
        if (streamEvent != null) {
            streamEvent.getStreamStatsSuccess(streamId, signalInfo);
        }
    }

    /**
     * Remote stats failures go only to streamEvent.
     */
    @Override
    public void getStreamStatsFailed(String streamId, String errorCode, String errorMsg) {
        if (streamEvent != null) {
            streamEvent.getStreamStatsFailed(streamId, errorCode, errorMsg);
        }
    }
}
