/*
 * Room events from the RTC and RTM clients. GSAudienceOperation implements it to drive its join
 * flow and forward user changes.
 */
package com.gensee.cloudsdk.operation;

import com.gensee.cloudsdk.entity.GSUserInfo;
import com.calvovex.owt.conference.Participant;
import com.calvovex.rtc.bean.RoomInfo;
import com.calvovex.rtm.bean.GroupUserBaseInfo;
import com.calvovex.rtm.bean.RoomOwnerChangeReason;
import com.calvovex.rtm.bean.RoomUserPermission;

/**
 * Room events of the RTC and RTM clients, handed to the role operation of the join.
 */
public interface IYsRoomCallback {

    void onJoinRoomSuccess(RoomInfo roomInfo);

    /**
     * code is a string; GSAudienceOperation compares it with "1105" to choose the reported
     * failure.
     */
    void onJoinRoomFailed(String code, String message);

    /**
     * GSAudienceOperation compares participantId with the own user id to tell a kick-out from a
     * foreign disconnect.
     */
    void onRoomDisconnected(String participantId);

    void onRoomReConnected();

    void onParticipantJoined(Participant participant);

    void onParticipantLeave(Participant participant);

    void onReceiveParticipantChanged();

    void onLiveUserUpdate(GSUserInfo liveUser);

    void onReceiveHostChanged(GroupUserBaseInfo groupUserBaseInfo, RoomOwnerChangeReason roomOwnerChangeReason);

    /**
     * GSAudienceOperation reads value 1 as granted and any other value as revoked.
     */
    void onReceiveParticipantPowerChanged(GroupUserBaseInfo groupUserBaseInfo, RoomUserPermission roomUserPermission, int value);

    void onReceiveParticipantNameChanged(GroupUserBaseInfo groupUserBaseInfo);
}
