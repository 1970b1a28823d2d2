/*
 * Audience side of joining a live room. ccLoginSuccess asks the RTC client to join with the
 * meeting id, passcode and nickname. A successful join then starts the web login, so web login
 * only ever follows a room join. A failed join, or a disconnect before login, ends in
 * delegate.onJoinLiveFailure. Host, permission and name changes are handed to the delegate or the
 * live event. The participant join, leave, change and reconnect callbacks do nothing here.
 */
package com.gensee.cloudsdk.operation;

import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;
import com.gensee.cloudsdk.entity.GSUserInfo;
import com.gensee.cloudsdk.http.bean.login.LiveRoomStatus;
import com.gensee.cloudsdk.util.GSLog;
import com.calvovex.owt.conference.Participant;
import com.calvovex.rtc.bean.RoomInfo;
import com.calvovex.rtc.config.RoomConfig;
import com.calvovex.rtm.bean.GroupUserBaseInfo;
import com.calvovex.rtm.bean.RoomOwnerChangeReason;
import com.calvovex.rtm.bean.RoomUserPermission;

/**
 * 观众的入会流程：CC 登录后加入房间，入房成功后 web 登录。观众不维护管理员列表，管理员的加入离开
 * 由 RTM 消息通知。
 */
public class GSAudienceOperation extends BaseModule implements IAMOperation, IYsRoomCallback {

    private static final String TAG = "GSAudienceOperation";

    public GSAudienceOperation(ILiveDelegate delegate) {
        super(delegate);
    }

    @Override
    public void ccLoginSuccess() {
        RoomConfig conf = new RoomConfig();
        conf.setSdkType("Android");
        // Force join is set on every audience join; the meeting id comes from the delegate's data
        // and the passcode and nickname from the join parameters.
        conf.setForceJoin(true);
        conf.setRoomID(delegate.getData().getMeetingId());
        conf.setPasscode(delegate.getJoinParam().getCCJoinGroupPasscode());
        conf.setNickName(delegate.getJoinParam().getNickName());
        GSLog.d(TAG, "audience join roomid:" + delegate.getData().getMeetingId());
        delegate.getRtcClient().joinRoom(conf);
    }

    @Override
    public void onJoinRoomSuccess(RoomInfo roomInfo) {
        GSLog.d(TAG, "onJoinRoomSuccess, web login");
        // The same join parameters used for the room join are reused for the web login.
        delegate.getHttpApi().webLogin(delegate.getJoinParam());
    }

    @Override
    public void onJoinRoomFailed(String code, String message) {
        String msg = message;
        // Any code other than "1105" keeps this default code and the server's own message. For
        // example, code "1105" reports the second code with a fixed text, while code "500" reports
        // the default code with the server's message.
        int ccCode = -263263249;
        // The constant is on the left so a null code falls through to the default instead of
        // throwing.
        if ("1105".equals(code)) {
            ccCode = -263263245;
            msg = "服务已停用，请联系您的专属客服";
        }
        delegate.onJoinLiveFailure(ccCode, msg);
    }

    @Override
    public void onLoginSuccess() {
    }

    @Override
    public void syncLiveStatus() {
        // The share type is only fetched while the room is live; the share-video render is
        // refreshed whenever it exists.
        if (delegate.isLiving()) {
            delegate.getHtmDocManager().getShareType(delegate.getData().getMeetingId());
        }
        if (delegate.getShareVideoRender() != null) {
            delegate.getShareVideoRender().parseStreamType();
        }
        LiveRoomStatus liveRoomStatus = delegate.getData().getLiveRoomStatus();
        // A source switch is reported only for a non-zero opType whose used flag is 0. For
        // example, opType 2 with used 0 fires onLiveVideoSourceSwitch(2), while the same opType
        // with used 1 stays silent.
        if (liveRoomStatus != null && liveRoomStatus.getOpType() != 0 && liveRoomStatus.getUsed() == 0
                && delegate.getLiveEvent() != null) {
            delegate.getLiveEvent().onLiveVideoSourceSwitch(liveRoomStatus.getOpType());
        }
    }

    @Override
    public void onRoomDisconnected(String participantId) {
        // Each step is null-checked, so missing data or a missing user id counts as someone else's
        // disconnect.
        boolean isSelf = delegate.getData() != null && delegate.getData().getUserId() != null
                && delegate.getData().getUserId().equals(participantId);
        if (isSelf) {
            delegate.onKickOut(participantId);
        } else if (!delegate.isLogin()) {
            onJoinRoomFailed("-263263249", "与房间断开");
        }
    }

    @Override
    public void onRoomReConnected() {
    }

    @Override
    public void onParticipantJoined(Participant participant) {
    }

    @Override
    public void onParticipantLeave(Participant participant) {
    }

    @Override
    public void onReceiveParticipantChanged() {
    }

    @Override
    public void onLiveUserUpdate(GSUserInfo liveUser) {
        delegate.onLiveUserJoin(liveUser);
    }

    @Override
    public void onReceiveHostChanged(GroupUserBaseInfo groupUserBaseInfo, RoomOwnerChangeReason roomOwnerChangeReason) {
        if (delegate.getLiveEvent() != null) {
            delegate.getLiveEvent().onRoomOwnerChange(groupUserBaseInfo, roomOwnerChangeReason);
        }
    }

    @Override
    public void onReceiveParticipantPowerChanged(GroupUserBaseInfo groupUserBaseInfo, RoomUserPermission roomUserPermission, int value) {
        // Control is only taken up on a grant (value 1); losing it is ignored here. Share is
        // tracked both ways, and any value other than 1 removes the user.
        if (roomUserPermission == RoomUserPermission.CONTROL && value == 1) {
            delegate.onMcUserId(groupUserBaseInfo.uid);
        }
        if (roomUserPermission == RoomUserPermission.SHARE) {
            if (value == 1) {
                delegate.addMsUserId(groupUserBaseInfo.uid);
            } else {
                delegate.removeMsUserId(groupUserBaseInfo.uid);
            }
        }
    }

    @Override
    public void onReceiveParticipantNameChanged(GroupUserBaseInfo groupUserBaseInfo) {
        // Only a rename of the own user id reaches onUpdateName; other users' renames are dropped.
        if (groupUserBaseInfo.uid != null && groupUserBaseInfo.uid.equals(delegate.getUserId())) {
            delegate.onUpdateName(groupUserBaseInfo.name);
        }
    }
}
