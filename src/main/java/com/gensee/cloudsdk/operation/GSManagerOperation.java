/*
 * Keeps a list of the room's non-audience participants and passes room events on to the delegate.
 * ccLoginSuccess joins the conference room. onJoinRoomSuccess stores the room info and starts the
 * web login. getRoomDetail does nothing until both the room info and a login exist, so whichever
 * of onJoinRoomSuccess or onLoginSuccess runs second fills the list from the RTC client and
 * announces each user. The announced users are enriched from an HTTP manager list. Join, leave and
 * update events keep the list current under a lock on this object, host-change events move the
 * anchor role, and release clears the shared state.
 */
package com.gensee.cloudsdk.operation;

import com.gensee.cloudsdk.SDKConfig;
import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.GSLiveEvent;
import com.gensee.cloudsdk.core.ILiveDelegate;
import com.gensee.cloudsdk.entity.GSAudience;
import com.gensee.cloudsdk.entity.GSUserInfo;
import com.gensee.cloudsdk.http.bean.login.LiveRoomStatus;
import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.util.GSLog;
import com.calvovex.owt.conference.Participant;
import com.calvovex.rtc.bean.RoomInfo;
import com.calvovex.rtc.bean.RoomPower;
import com.calvovex.rtc.config.RoomConfig;
import com.calvovex.rtm.bean.GroupUserBaseInfo;
import com.calvovex.rtm.bean.RoomOwnerChangeReason;
import com.calvovex.rtm.bean.RoomUserPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the room callback, the extra-info retry target and the operation module, all reporting
 * through the inherited delegate.
 */
public class GSManagerOperation extends BaseModule implements
		IAMOperation, IYsRoomCallback,ExtraInfoOperator {

	private static final String TAG = "GSManagerOperation";
	/**
	 * Mutating methods lock on this object; onParticipantJoined removes any entry with the same
	 * user id before adding, so each id appears at most once.
	 */
	private List<GSUserInfo> managerUsers = new ArrayList<>();

	/**
	 * Uid of the latest host from onReceiveHostChanged; it is reset to an empty string in the
	 * constructor and in release.
	 */
	private String newAnchorId = "";
	/**
	 * Null until onJoinRoomSuccess and again after release; while it is null, getRoomDetail
	 * returns early.
	 */
	private RoomInfo roomInfo;

	public GSManagerOperation(ILiveDelegate delegate) {
		super(delegate);
		newAnchorId = "";
	}

	@Override
	public void ccLoginSuccess() {
		joinRoom();
	}


	private void joinRoom() {
		RoomConfig conf = new RoomConfig();
		conf.setSdkType("Android");
		conf.setForceJoin(true);
		// The room id is the delegate's meeting id, and the passcode and nickname come from the
		// join parameters.
		conf.setRoomID(delegate.getData().getMeetingId());
		conf.setPasscode(delegate.getJoinParam().getCCJoinGroupPasscode());
		conf.setNickName(delegate.getJoinParam().getNickName());

		GSLog.d(TAG, "roomid:" + delegate.getData().getMeetingId() + " nickName:"
				+ delegate.getJoinParam().getNickName());

		// Nothing here waits for the outcome; the user list is only filled later, once roomInfo
		// has been stored.
		delegate.getRtcClient().joinRoom(conf);
	}

	// 人员加入
	@Override
	public void onParticipantJoined(Participant participant) {
		// Converting with "join" also updates the delegate's sharing and control ids before the
		// role filter below.
		GSUserInfo info = convertParticipant(participant, "join");
		// Audience and unknown roles are never tracked in the list.
		if (info.getRole() == GSLiveEvent.YBUserRole.YBUserRole_AUDIENCE || info.getRole() == GSLiveEvent.YBUserRole.YBUserRole_UNKNOWN) {
			return;
		}
		synchronized (this){
			// Finds any existing entry with this uid and removes it before appending, so repeated
			// joins leave one entry per user, placed last. A repeat can come from getRoomDetail
			// replaying current participants.
			GSUserInfo removeUser = null;
			for (GSUserInfo user:managerUsers) {
				if(user.getUserId()!=null && user.getUserId().equals(participant.uid)){
					removeUser =user;
					break;
				}
			}
			if(removeUser!=null){
				managerUsers.remove(removeUser);
			}
			managerUsers.add(info);
		}
	}

	// 人员离开
	@Override
	public void onParticipantLeave(Participant participant) {
		// Converting with "leave" skips the sharing and control bookkeeping.
		GSUserInfo info = convertParticipant(participant, "leave");
		if (info.getRole() == GSLiveEvent.YBUserRole.YBUserRole_AUDIENCE || info.getRole() == GSLiveEvent.YBUserRole.YBUserRole_UNKNOWN) {
			return;
		}
		synchronized (this){
			GSUserInfo removeUser = null;
			for (GSUserInfo user:managerUsers) {
				if(user.getUserId()!=null && user.getUserId().equals(info.getUserId())){
					removeUser = user;
					break;
				}
			}
			if(removeUser!=null){
				managerUsers.remove(removeUser);
				// The stored entry is reported because it carries the enriched head image and
				// third-party fields; an untracked user is reported as freshly converted.
				info = removeUser;
			}
		}
		delegate.onLiveUserLeave(info);
	}


	@Override
	public void onLiveUserUpdate(GSUserInfo liveUser) {
		// Copies only nickname, head image and third-party fields onto the stored entry, keeping
		// its role. An untracked user is reported as given and is not added to the list.
		synchronized (this){
			GSUserInfo updateUser = null;
			for (GSUserInfo user:managerUsers) {
				if(user.getUserId()!=null && user.getUserId().equals(liveUser.getUserId())){
					updateUser = user;
					break;
				}
			}
			if(updateUser!=null){
				updateUser.setNickName(liveUser.getNickName());
				updateUser.setHeadImgUrl(liveUser.getHeadImgUrl());
				updateUser.setThirdPartyUserId(liveUser.getThirdPartyUserId());
				updateUser.setThirdPartyRemark(liveUser.getThirdPartyRemark());
				liveUser =updateUser;
			}
		}
		delegate.onLiveUserJoin(liveUser);
	}

	private GSUserInfo convertParticipant(Participant participant, String action) {

		GSUserInfo info = new GSUserInfo(participant);

		int userType = participant.type;

		GSLog.d(TAG, "getParticipants action " + action + " name:"
				+ participant.name + " userid:" + participant.uid + " type:"
				+ userType + " share:" + participant.share + " platform:" + participant.platform
				+ " avctl:" + participant.avctl +" steamId:"+participant.streamId + " audioStatus:" + participant.audioStatus
				+ " videoStatus:"+ participant.videoStatus);

		// For a non-leave, non-audience user, share 1 adds the uid to the sharing ids and any
		// other value removes it. avctl 1 makes the uid the control holder. Otherwise the holder
		// is cleared only if it was this uid, so uid "a" with avctl 0 leaves holder "b" unchanged.
		if (!"leave" .equals(action) && info.getRole() != GSLiveEvent.YBUserRole.YBUserRole_AUDIENCE && info.getRole() != GSLiveEvent.YBUserRole.YBUserRole_UNKNOWN) {
			if (participant.share == 1) {
				delegate.addMsUserId(participant.uid);
			} else {
				delegate.removeMsUserId(participant.uid);
			}
			if (participant.avctl == 1) {
				delegate.setMcUserId(participant.uid);
			} else {
				if (participant.uid.equals(delegate.getMcUserId())) {
					delegate.setMcUserId("");
				}
			}
		}
		return info;
	}

	@Override
	public void onRoomDisconnected(String participantId) {
		// A participantId equal to our own user id means this client was removed. Other disconnects count
		// as a join failure only before login; after login they are ignored here.
		boolean isSelf = delegate.getData() != null && delegate.getData().getUserId() != null && delegate.getData().getUserId().equals(participantId);
		if (isSelf) {
			// The delegate handles removal of this client.
			delegate.onKickOut(participantId);
		} else {
			if (!delegate.isLogin()) {
				GSLog.d(TAG, "onRoomDisconnected islogin false ,join live failure");
				// Goes through onJoinRoomFailed with a code other than "1105", so the generic
				// failure code is used with this message.
				onJoinRoomFailed("-263263249", "与房间断开");
			}
		}
	}

	@Override
	public void onRoomReConnected() {

	}

	@Override
	public void onReceiveParticipantChanged() {
		synchronized (this){
			// getRoomDetail only adds or replaces entries, so the list must be emptied first or users
			// who have left would stay.
			managerUsers.clear();
		}
		// Listeners are told to refresh before the list is rebuilt, and getRoomDetail refills it
		// only when logged in and room info is present.
		delegate.onRefreshManagerUserList();
		getRoomDetail();
	}

	@Override
	public void onLoginSuccess() {
		getRoomDetail();
	}

	@Override
	public void onJoinRoomSuccess(RoomInfo rs) {
		GSLog.d(TAG, "onJoinRoomSuccess joinMeeting success,getRoomSessionToken:" + delegate.getRtcClient().getRoomSessionToken());
		roomInfo = rs;
		// Before login this returns early, and the later onLoginSuccess call fills the list
		// instead.
		getRoomDetail();
		delegate.getHttpApi().webLogin(delegate.getJoinParam());
	}


	@Override
	public void onJoinRoomFailed(String code, String message) {
		String msg = "";
		int ccCode = -263263249;
		// Only code "1105" gets its own failure code and a fixed message; every other code keeps
		// the generic code and the server's message.
		if (code.equals("1105")) {
			ccCode = -263263245;
			msg = "服务已停用，请联系您的专属客服";
		} else {
			msg = message;
		}
		delegate.onJoinLiveFailure(ccCode, msg);
	}


	@Override
	public void onReceiveHostChanged(GroupUserBaseInfo groupUserBaseInfo, RoomOwnerChangeReason roomOwnerChangeReason) {
		GSLog.d(TAG, "onReceiveHostChanged() called with: groupUserBaseInfo = [" + groupUserBaseInfo + "], roomOwnerChangeReason = [" + roomOwnerChangeReason + "]");
		// Order: store the uid, notify listeners, adjust this client's role, then swap roles in
		// the list.
		newAnchorId = groupUserBaseInfo.uid;
		delegate.getLiveEvent().onRoomOwnerChange(groupUserBaseInfo, roomOwnerChangeReason);
		updateSelfNewRole(groupUserBaseInfo.uid);
		updateNewAnchorRole(groupUserBaseInfo.uid);
	}

	@Override
	public void onReceiveParticipantPowerChanged(GroupUserBaseInfo groupUserBaseInfo,
			RoomUserPermission roomUserPermission, int value) {
		// Control is only assigned on a grant (value 1); a revoke is ignored here.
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
		// Only a rename of this client itself is applied; list entries keep their old nickname.
		updateSelfNewName(groupUserBaseInfo.uid, groupUserBaseInfo.name);
	}


	private void updateNewAnchorRole(String newAnchorId) {
		GSLog.d(TAG, "updateNewAnchorRole() called with: newAnchorId = [" + newAnchorId + "]");
		GSUserInfo oldHost = null;
		GSUserInfo newHost = null;
		// The old host is the last entry with the anchor role, and the new host is the entry with
		// the matching uid. Example: with [A anchor, B guest] and new id B, A becomes guest and B
		// anchor, giving two update events.
		for (GSUserInfo info : managerUsers) {
			if (info.getRole() == GSLiveEvent.YBUserRole.YBUserRole_ANCHOR) {
				oldHost = info;
			}
			if (info.getUserId() != null && info.getUserId().equals(newAnchorId)) {
				newHost = info;
			}
		}
		// A reference comparison: this also returns when both are null, i.e. no anchor and no
		// match.
		if (oldHost == newHost) {
			//主持人没有改变
			return;
		}
		if (oldHost != null) {
			oldHost.setRole(GSLiveEvent.YBUserRole.YBUserRole_GUEST);
			delegate.getLiveEvent().onUserUpdate(oldHost);
		}
		if (newHost != null) {
			newHost.setRole(GSLiveEvent.YBUserRole.YBUserRole_ANCHOR);
			delegate.getLiveEvent().onUserUpdate(newHost);
		}
	}

	private void updateSelfNewRole(String newAnchorId) {
		// An anchor handing over to someone else passes role code 7; a guest receiving the host
		// role passes role code 6. Any other case changes nothing.
		if (delegate.isSelfAnchor() && !newAnchorId.equals(delegate.getUserId())) {
			int newRole = 7;
			GSLog.d(TAG, "updateSelfNewRole() called with: newAnchorId = [" + newAnchorId + "] newRole = " + newRole);
			delegate.onUpdateRole(newRole);
		} else if (delegate.isSelfGuest() && newAnchorId.equals(delegate.getUserId())) {
			int newRole = 6;
			GSLog.d(TAG, "updateSelfNewRole() called with: newAnchorId = [" + newAnchorId + "] newRole = " + newRole);
			delegate.onUpdateRole(newRole);
		}
	}

	private void updateSelfNewName(String uid, String name) {
		if (uid != null && uid.equals(delegate.getUserId())) {
			delegate.onUpdateName(name);
		}
	}

	private void getRoomDetail() {
		GSLog.d(TAG, "getRoomDetail() called roomInfo = " + roomInfo + " islogin = " + delegate.isLogin());
		// Both a joined room and a completed login are required.
		if (roomInfo == null || !delegate.isLogin()) {
			return;
		}
		GSLog.d(TAG, "getRoomDetail() called");
		RoomPower roomControl = roomInfo.getRoomPower();
		// A power value of 0 is reported as true for the camera and microphone control status.
		boolean isCameraByGuest = roomControl.getVideo() == 0;
		boolean isMicByGuest = roomControl.getAudio() == 0;
		GSLog.d(TAG, "getRoomDetail() called isCameraByGuest = " + isCameraByGuest + " isMicByGuest = " + isMicByGuest);
		if (delegate.getVideoEvent() != null) {
			delegate.getVideoEvent().onCameraMainControlStatus(isCameraByGuest);
		}
		if (delegate.getAudioTalk().getAudioEvent() != null) {
			delegate.getAudioTalk().getAudioEvent().onMicMainControlStatus(isMicByGuest);
		}

		List<Participant> participants = delegate.getRtcClient().getParticipants();
		for (Participant participant : participants) {
			// Participants without a uid are skipped, since the list is keyed by user id.
			if (participant.uid == null) {
				GSLog.d(TAG, "getRoomDetail() called ingrore user, uid is null");
				continue;
			}
			// Listed roles only, one entry per user id, as for a live join.
			onParticipantJoined(participant);
		}
		// With forced filling, users are announced only after the HTTP manager list has been
		// applied. Otherwise they are announced at once and patched afterwards with update events.
		if (SDKConfig.forceFillThirdPartyId){
			handleUsersWithExtendedInfo();
		}else {
			for (GSUserInfo info : managerUsers) {
				if(delegate.getLiveEvent() != null){
					delegate.getLiveEvent().onUserJoin(info);
				}
			}
			updateExtendedInfo();
		}

	}

	private void updateExtendedInfo() {
		delegate.getHttpApi().getManagerList(new BasicCallback<List<GSAudience>>() {
			@Override
			public void onSuccess(List<GSAudience> managers) {
				if (managers.isEmpty()) {
					GSLog.i(TAG, "manager list is empty");
					return;
				}
				for (int i = 0; i < managers.size(); i++) {
					GSAudience audience = managers.get(i);
					for (int j = 0; j < managerUsers.size(); j++) {
						GSUserInfo user = managerUsers.get(j);
						// Every matching entry is checked; an update event is sent only if a
						// non-null server value differs. Example: server head "x" against stored
						// "y" sets "x" and sends one update, while null server fields leave stored
						// values untouched.
						if (user.getUserId().equals(audience.getUserId())) {
							String originHeadImgUrl = user.getHeadImgUrl();
							String originThirdPartyUserId = user.getThirdPartyUserId();
							String originThirdPartyRemark = user.getThirdPartyRemark();

							String currentHeadImgUrl = audience.getHeadImgUrl();
							String currentThirdPartyUserId = audience.getThirdPartyUserId();
							String currentThirdPartyRemark = audience.getThirdPartyRemark();

							boolean isChange = false;
							if (currentHeadImgUrl != null && !currentHeadImgUrl.equals(originHeadImgUrl)) {
								user.setHeadImgUrl(currentHeadImgUrl);
								isChange = true;
							}
							if (currentThirdPartyUserId != null && !currentThirdPartyUserId.equals(originThirdPartyUserId)) {
								user.setThirdPartyUserId(currentThirdPartyUserId);
								isChange = true;
							}
							if (currentThirdPartyRemark != null && !currentThirdPartyRemark.equals(originThirdPartyRemark)) {
								user.setThirdPartyRemark(currentThirdPartyRemark);
								isChange = true;
							}
							if (isChange && delegate.getLiveEvent() != null) {
								delegate.getLiveEvent().onUserUpdate(user);
							}
						}
					}
				}
			}

			@Override
			public void onFail(int errCode, String reason) {
				GSLog.e(TAG, "get manager header imgUrl occur error:" + reason);
			}
		});
	}

	private void handleUsersWithExtendedInfo() {
		delegate.getHttpApi().getManagerList(new BasicCallback<List<GSAudience>>() {
			@Override
			public void onSuccess(List<GSAudience> managers) {
				// An empty or null list has no matches, so every user is announced as it is.
				if (managers == null || managers.isEmpty()) {
					GSLog.i(TAG, "manager list is empty or null");
					managers = new ArrayList<>();
				}

				// 处理头像和扩展信息
				for (GSUserInfo user : managerUsers) {
					for (GSAudience audience : managers) {
						// Non-null server fields overwrite the stored ones, matching stops at the
						// first hit, and the user is announced whether matched or not.
						if (user.getUserId().equals(audience.getUserId())) {
							if (audience.getHeadImgUrl() != null) {
								user.setHeadImgUrl(audience.getHeadImgUrl());
							}
							if (audience.getThirdPartyUserId() != null) {
								user.setThirdPartyUserId(audience.getThirdPartyUserId());
							}
							if (audience.getThirdPartyRemark() != null) {
								user.setThirdPartyRemark(audience.getThirdPartyRemark());
							}
							break;
						}
					}
					if (delegate.getLiveEvent() != null) {
						delegate.getLiveEvent().onUserJoin(user);
					}
				}

				GSLog.d(TAG, "handleUsersWithExtendedInfo completed");
			}

			@Override
			public void onFail(int errCode, String reason) {
				GSLog.e(TAG, "get manager list failed: " + reason);

				if (delegate.getLiveEvent() != null) {
					// Passes this object, whose retryGetInfo reruns this fetch-and-announce step.
					delegate.getLiveEvent().onThirdPartyIdFillError(GSManagerOperation.this);
				}
			}
		});
	}

	@Override
	public void retryGetInfo() {
		handleUsersWithExtendedInfo();
	}

	@Override
	public void syncLiveStatus() {

		// The share type is fetched for guests, anchors, or while live.
		if (delegate.isSelfGuest() || delegate.isSelfAnchor() || delegate.isLiving()) {
			delegate.getHtmDocManager().getShareType(delegate.getData().getMeetingId());
		}
		if (delegate.getShareVideoRender() != null) {
			delegate.getShareVideoRender().parseStreamType();
		}
		if (delegate.getData().getLiveRoomStatus() != null) {
			LiveRoomStatus liveRoomStatus = delegate.getData().getLiveRoomStatus();
			int flag = liveRoomStatus.getOpType();
			// A source-switch event fires only for a nonzero op type whose used flag is 0.
			if (flag != 0) {
				if (liveRoomStatus.getUsed() == 0) {
					if (delegate.getLiveEvent() != null) {
						delegate.getLiveEvent().onLiveVideoSourceSwitch(flag);
					}
				}
			}
		}

		if (delegate.isSelfGuest() || delegate.isSelfAnchor()) {
			if (delegate.getShareVideoRender() != null) {
				delegate.getShareVideoRender().onLoginSuccess(delegate.getData());
			}
		}

		if (!"".equals(newAnchorId)) {
		}
	}


	@Override
	public void release() {
		// After the state below is cleared, getRoomDetail returns early until a new join stores
		// roomInfo.
		super.release();
		GSLog.d(TAG, "release() called");
		newAnchorId = "";
		synchronized (this){
			managerUsers.clear();
		}
		roomInfo = null;
	}
}
