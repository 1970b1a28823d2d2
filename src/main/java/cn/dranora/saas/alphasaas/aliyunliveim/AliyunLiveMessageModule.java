/*
 * Connects the IM SDK engine to React Native JavaScript. Each @ReactMethod checks its arguments,
 * builds an SDK request and settles the given Promise from either the SDK's return code or its
 * callback. Three listener objects turn SDK notifications into device events such as
 * onGroupMessage. init must run first: it configures the shared engine singleton and attaches the
 * listeners, and the group and message calls reject with NOT_INITIALIZED while the engine hands
 * back no manager. destroy detaches the listeners and uninitializes the engine. Private converters
 * flatten SDK objects into bridge maps and arrays, using empty ones for null input, and small
 * readers pull optional option values with defaults.
 */
package cn.dranora.saas.alphasaas.aliyunliveim;

import android.text.TextUtils;
import android.util.Log;

import com.aliyun.im.AliVCIMEngine;
import com.aliyun.im.AliVCIMGroupInterface;
import com.aliyun.im.AliVCIMInterface;
import com.aliyun.im.AliVCIMMessageInterface;
import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImAuth;
import com.aliyun.im.interaction.ImCancelMuteAllReq;
import com.aliyun.im.interaction.ImGroupInfo;
import com.aliyun.im.interaction.ImGroupInfoStatus;
import com.aliyun.im.interaction.ImGroupListener;
import com.aliyun.im.interaction.ImGroupMemberChangeInfo;
import com.aliyun.im.interaction.ImGroupMuteStatus;
import com.aliyun.im.interaction.ImGroupStatistics;
import com.aliyun.im.interaction.ImJoinGroupReq;
import com.aliyun.im.interaction.ImJoinGroupRsp;
import com.aliyun.im.interaction.ImLeaveGroupReq;
import com.aliyun.im.interaction.ImLinkStateEvent;
import com.aliyun.im.interaction.ImListGroupUserReq;
import com.aliyun.im.interaction.ImListGroupUserRsp;
import com.aliyun.im.interaction.ImLogLevel;
import com.aliyun.im.interaction.ImLoginReq;
import com.aliyun.im.interaction.ImMessage;
import com.aliyun.im.interaction.ImMessageLevel;
import com.aliyun.im.interaction.ImMessageListener;
import com.aliyun.im.interaction.ImMuteAllReq;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkConfig;
import com.aliyun.im.interaction.ImSdkListener;
import com.aliyun.im.interaction.ImSdkValueCallback;
import com.aliyun.im.interaction.ImSendMessageOption;
import com.aliyun.im.interaction.ImSendMessageToGroupReq;
import com.aliyun.im.interaction.ImSendMessageToGroupRsp;
import com.aliyun.im.interaction.ImSortType;
import com.aliyun.im.interaction.ImTokenCallback;
import com.aliyun.im.interaction.ImUser;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AliyunLiveMessageModule extends ReactContextBaseJavaModule {
  /**
   * Log tag shared by every Log.i call in this module.
   */
  private static final String DEBUG_TAG = "[DEBUG-aliyun-live-meeting]";

  private final ReactApplicationContext reactContext;
  /**
   * Shared SDK singleton. The group and message managers are fetched from it on each use rather
   * than cached, so a manager that appears after init is picked up by later calls.
   */
  private final AliVCIMInterface engine = AliVCIMEngine.instance();
  /**
   * Track whether the sdk, message and group listeners are each attached, so that each is added
   * and removed at most once in a row.
   */
  private boolean sdkListenerRegistered = false;
  private boolean messageListenerRegistered = false;
  private boolean groupListenerRegistered = false;

  /**
   * Folds connection callbacks into one onConnectionStateChanged event whose state field names the
   * callback; only token expiry gets a separate event.
   */
  private final ImSdkListener sdkListener = new ImSdkListener() {
    @Override
    public void onConnecting() {
      WritableMap event = Arguments.createMap();
      event.putString("state", "connecting");
      sendEvent("onConnectionStateChanged", event);
    }

    @Override
    public void onConnectSuccess() {
      WritableMap event = Arguments.createMap();
      event.putString("state", "connected");
      sendEvent("onConnectionStateChanged", event);
    }

    @Override
    public void onConnectFailed(Error error) {
      WritableMap event = Arguments.createMap();
      event.putString("state", "failed");
      // code is a string here but an int in the disconnected event, so JS handlers must accept
      // both types under the same key.
      event.putString("code", error == null ? "" : String.valueOf(error.code));
      event.putString("message", error == null ? "" : error.msg);
      sendEvent("onConnectionStateChanged", event);
    }

    @Override
    public void onDisconnect(int code) {
      WritableMap event = Arguments.createMap();
      event.putString("state", "disconnected");
      event.putInt("code", code);
      sendEvent("onConnectionStateChanged", event);
    }

    @Override
    public void onTokenExpired(ImTokenCallback tokenCallback) {
      sendEvent("onTokenExpired", Arguments.createMap());
      // The SDK's token callback is answered with an error every time, so no fresh token goes back
      // from native code; JS learns of the expiry only through the onTokenExpired event above.
      tokenCallback.onError(new Error(601, "token expired"));
    }

    @Override
    public void onReconnectSuccess(ArrayList<ImGroupInfo> groupInfos) {
      WritableMap event = Arguments.createMap();
      event.putString("state", "reconnected");
      // The group list is sent only as its toString text, not converted field by field.
      event.putString("raw", String.valueOf(groupInfos));
      sendEvent("onConnectionStateChanged", event);
    }

    @Override
    public void onLinkStateEvent(ImLinkStateEvent linkEvent) {
      WritableMap event = Arguments.createMap();
      event.putString("state", "linkState");
      // With a null event both fields become empty strings; otherwise the text form of each state
      // value is sent.
      event.putString("previousState", String.valueOf(linkEvent == null ? "" : linkEvent.getPreviousState()));
      event.putString("currentState", String.valueOf(linkEvent == null ? "" : linkEvent.getCurrentState()));
      sendEvent("onConnectionStateChanged", event);
    }
  };

  /**
   * Forwards received messages as events. The group handler overwrites the groupId that
   * messageToMap copied from the message with the id the SDK passed alongside it.
   */
  private final ImMessageListener messageListener = new ImMessageListener() {
    @Override
    public void onRecvC2cMessage(ImMessage message) {
      WritableMap event = messageToMap(message);
      sendEvent("onC2cMessage", event);
    }

    @Override
    public void onRecvGroupMessage(ImMessage message, String groupId) {
      WritableMap event = messageToMap(message);
      event.putString("groupId", groupId);
      sendEvent("onGroupMessage", event);
    }

    @Override
    public void onDeleteGroupMessage(String messageId, String groupId) {
      WritableMap event = Arguments.createMap();
      event.putString("messageId", messageId);
      event.putString("groupId", groupId);
      sendEvent("onDeleteGroupMessage", event);
    }
  };

  /**
   * Turns group notifications into events, reusing the same converters as the promise results so
   * JS sees one shape for each SDK type.
   */
  private final ImGroupListener groupListener = new ImGroupListener() {
    @Override
    public void onExit(String groupId, int reason) {
      WritableMap event = Arguments.createMap();
      event.putString("groupId", groupId);
      event.putInt("reason", reason);
      sendEvent("onGroupExited", event);
    }

    @Override
    public void onMuteChange(String groupId, ImGroupMuteStatus muteStatus) {
      WritableMap event = groupMuteStatusToMap(muteStatus);
      // The mute status's own groupId wins. The callback's groupId fills in only when the status
      // was null, which gives an empty map, or when it carries an empty id.
      if (!event.hasKey("groupId") || TextUtils.isEmpty(event.getString("groupId"))) {
        event.putString("groupId", groupId);
      }
      sendEvent("onGroupMuteChanged", event);
    }

    @Override
    public void onInfoChange(String groupId, ImGroupInfoStatus infoStatus) {
      sendEvent("onGroupInfoChanged", groupInfoStatusToMap(groupId, infoStatus));
    }

    @Override
    public void onMemberChange(ImGroupMemberChangeInfo changeInfo) {
      sendEvent("onGroupMemberChanged", groupMemberChangeToMap(changeInfo));
    }
  };

  /**
   * The context is kept both for engine.init and for reaching the JS event emitter in sendEvent.
   */
  AliyunLiveMessageModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public String getName() {
    // Name under which JavaScript finds this module among the native modules.
    return "AliyunLiveMessage";
  }

  @ReactMethod
  public void init(ReadableMap option, Promise promise) {
    String appId = getString(option, "appId");
    String appSign = getString(option, "appSign");
    if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSign)) {
      promise.reject("PARAM_ERROR", "appId and appSign are required");
      return;
    }
    Log.i(DEBUG_TAG, "init params appId=" + appId + " deviceId=" + getString(option, "deviceId")
      + " logLevel=" + getString(option, "logLevel") + " appSignLength=" + appSign.length());

    ImSdkConfig config = new ImSdkConfig();
    config.appId = appId;
    config.appSign = appSign;
    // deviceId stays null when absent; an absent or unknown logLevel becomes DEBUG in
    // parseLogLevel.
    config.deviceId = getString(option, "deviceId");
    config.logLevel = parseLogLevel(getString(option, "logLevel"));

    int ret = engine.init(reactContext, config);
    // Listeners are registered whatever init returns. The flags make a second init add only the
    // listeners still missing, so each is added once. A manager that is null now is retried later.
    registerListeners();
    resolveRet(promise, ret);
  }

  @ReactMethod
  public void login(ReadableMap option, Promise promise) {
    String userId = getString(option, "userId");
    ReadableMap auth = option.hasKey("auth") ? option.getMap("auth") : null;
    if (TextUtils.isEmpty(userId) || auth == null) {
      promise.reject("PARAM_ERROR", "userId and auth are required");
      return;
    }

    ImLoginReq loginReq = new ImLoginReq();
    loginReq.user.userId = userId;
    loginReq.user.userExtension = getString(option, "userExtension");
    Log.i(DEBUG_TAG, "login params userId=" + userId + " userExtensionLength="
      + (loginReq.user.userExtension == null ? 0 : loginReq.user.userExtension.length())
      + " nonce=" + getString(auth, "nonce") + " timestamp=" + getLong(auth, "timestamp", 0)
      + " role=" + getString(auth, "role")
      + " tokenLength=" + (getString(auth, "token") == null ? 0 : getString(auth, "token").length()));
    // ImAuth takes nonce, timestamp, role and token in that order. The timestamp is read as a
    // double and truncated, so 12345.9 becomes 12345, and an absent value becomes 0.
    loginReq.userAuth = new ImAuth(
      getString(auth, "nonce"),
      getLong(auth, "timestamp", 0),
      getString(auth, "role"),
      getString(auth, "token")
    );

    engine.login(loginReq, sdkCallback(promise));
  }

  @ReactMethod
  public void logout(Promise promise) {
    Log.i(DEBUG_TAG, "logout ->");
    engine.logout(sdkCallback(promise));
  }

  @ReactMethod
  public void destroy(Promise promise) {
    Log.i(DEBUG_TAG, "destroy ->");
    unregisterListeners();
    int ret = engine.unInit();
    resolveRet(promise, ret);
  }

  @ReactMethod
  public void joinGroup(String groupId, Promise promise) {
    if (TextUtils.isEmpty(groupId)) {
      promise.reject("PARAM_ERROR", "groupId is required");
      return;
    }
    AliVCIMGroupInterface groupManager = groupManager();
    if (groupManager == null) {
      rejectManagerMissing(promise);
      return;
    }

    groupManager.joinGroup(new ImJoinGroupReq(groupId), new ImSdkValueCallback<ImJoinGroupRsp>() {
      @Override
      public void onSuccess(ImJoinGroupRsp result) {
        promise.resolve(joinGroupToMap(result));
      }

      @Override
      public void onFailure(Error error) {
        reject(promise, error);
      }
    });
  }

  @ReactMethod
  public void leaveGroup(String groupId, Promise promise) {
    if (TextUtils.isEmpty(groupId)) {
      promise.reject("PARAM_ERROR", "groupId is required");
      return;
    }
    Log.i(DEBUG_TAG, "leaveGroup -> groupId=" + groupId);
    AliVCIMGroupInterface groupManager = groupManager();
    if (groupManager == null) {
      rejectManagerMissing(promise);
      return;
    }
    // Going through sdkCallback, the outcome is also emitted as an onSdkCallback event.
    groupManager.leaveGroup(new ImLeaveGroupReq(groupId), sdkCallback(promise));
  }

  @ReactMethod
  public void sendGroupMessage(ReadableMap option, Promise promise) {
    String groupId = getString(option, "groupId");
    String data = getString(option, "data");
    if (TextUtils.isEmpty(groupId) || data == null) {
      promise.reject("PARAM_ERROR", "groupId and data are required");
      return;
    }
    AliVCIMMessageInterface messageManager = messageManager();
    if (messageManager == null) {
      rejectManagerMissing(promise);
      return;
    }

    ImSendMessageOption messageOption = new ImSendMessageOption()
      .enableStorage(getBoolean(option, "storage", false))
      .enableCache(getBoolean(option, "cache", false));
    ImSendMessageToGroupReq sendReq = new ImSendMessageToGroupReq();
    sendReq.groupId = groupId;
    sendReq.data = data;
    sendReq.type = getInt(option, "type", 0);
    sendReq.repeatCount = getInt(option, "repeatCount", 1);
    sendReq.skipAudit = getBoolean(option, "skipAudit", false);
    sendReq.skipMuteCheck = getBoolean(option, "skipMuteCheck", false);
    sendReq.level = parseMessageLevel(getString(option, "level"));
    sendReq.messageOption = messageOption;

    messageManager.sendGroupMessage(sendReq, new ImSdkValueCallback<ImSendMessageToGroupRsp>() {
      @Override
      public void onSuccess(ImSendMessageToGroupRsp result) {
        WritableMap map = successMap();
        map.putString("messageId", result == null ? "" : result.messageId);
        promise.resolve(map);
      }

      @Override
      public void onFailure(Error error) {
        reject(promise, error);
      }
    });
  }

  @ReactMethod
  public void listGroupUsers(ReadableMap option, Promise promise) {
    String groupId = getString(option, "groupId");
    if (TextUtils.isEmpty(groupId)) {
      promise.reject("PARAM_ERROR", "groupId is required");
      return;
    }
    AliVCIMGroupInterface groupManager = groupManager();
    if (groupManager == null) {
      rejectManagerMissing(promise);
      return;
    }

    ImListGroupUserReq req = new ImListGroupUserReq();
    req.groupId = groupId;
    req.pageSize = getInt(option, "pageSize", 50);
    req.nextPageToken = getLong(option, "nextPageToken", 0);
    req.sortType = parseSortType(getString(option, "sortType"));

    groupManager.listGroupUser(req, new ImSdkValueCallback<ImListGroupUserRsp>() {
      @Override
      public void onSuccess(ImListGroupUserRsp result) {
        WritableMap map = successMap();
        map.putString("groupId", result == null ? "" : result.groupId);
        map.putDouble("nextPageToken", result == null ? 0 : result.nextPageToken);
        map.putBoolean("hasMore", result != null && result.hasMore);
        map.putArray("users", usersToArray(result == null ? null : result.userList));
        promise.resolve(map);
      }

      @Override
      public void onFailure(Error error) {
        reject(promise, error);
      }
    });
  }

  @ReactMethod
  public void muteAll(String groupId, Promise promise) {
    if (TextUtils.isEmpty(groupId)) {
      promise.reject("PARAM_ERROR", "groupId is required");
      return;
    }
    AliVCIMGroupInterface groupManager = groupManager();
    if (groupManager == null) {
      rejectManagerMissing(promise);
      return;
    }
    groupManager.muteAll(new ImMuteAllReq(groupId), sdkCallback(promise));
  }

  @ReactMethod
  public void cancelMuteAll(String groupId, Promise promise) {
    if (TextUtils.isEmpty(groupId)) {
      promise.reject("PARAM_ERROR", "groupId is required");
      return;
    }
    AliVCIMGroupInterface groupManager = groupManager();
    if (groupManager == null) {
      rejectManagerMissing(promise);
      return;
    }
    groupManager.cancelMuteAll(new ImCancelMuteAllReq(groupId), sdkCallback(promise));
  }

  @ReactMethod
  public void addListener(String eventName) {
    // Required for React Native event emitter contract.
  }

  @ReactMethod
  public void removeListeners(double count) {
    // Required for React Native event emitter contract.
  }

  /**
   * Looked up fresh each time. Null means the engine has no group manager yet, which callers turn
   * into a NOT_INITIALIZED rejection.
   */
  private AliVCIMGroupInterface groupManager() {
    return engine.getGroupManager();
  }

  /**
   * Looked up fresh each time; null is treated the same way as for the group manager.
   */
  private AliVCIMMessageInterface messageManager() {
    return engine.getMessageManager();
  }

  /**
   * The sdk listener is attached on the first call. The message and group listeners are attached
   * only when their manager exists, and each flag is set only after its add, so a missing manager
   * leaves its flag false.
   */
  private void registerListeners() {
    if (!sdkListenerRegistered) {
      engine.addSdkListener(sdkListener);
      sdkListenerRegistered = true;
    }
    if (!messageListenerRegistered && messageManager() != null) {
      messageManager().addMessageListener(messageListener);
      messageListenerRegistered = true;
    }
    if (!groupListenerRegistered && groupManager() != null) {
      groupManager().addGroupListener(groupListener);
      groupListenerRegistered = true;
    }
  }

  /**
   * Removes only the listeners whose flag is set, then clears all three flags even if a manager
   * was null and its listener was not removed. The next registerListeners therefore adds all three
   * afresh.
   */
  private void unregisterListeners() {
    if (sdkListenerRegistered) {
      engine.removeSdkListener(sdkListener);
    }
    if (messageListenerRegistered && messageManager() != null) {
      messageManager().removeMessageListener(messageListener);
    }
    if (groupListenerRegistered && groupManager() != null) {
      groupManager().removeGroupListener(groupListener);
    }
    sdkListenerRegistered = false;
    messageListenerRegistered = false;
    groupListenerRegistered = false;
  }

  /**
   * Shared callback for calls that return no value: login, logout, leaveGroup, muteAll and
   * cancelMuteAll. Besides settling the promise it emits onSdkCallback with state success or
   * failure, so JS can see each outcome both ways.
   */
  private ImSdkCallback sdkCallback(final Promise promise) {
    return new ImSdkCallback() {
      @Override
      public void onSuccess() {
        Log.i(DEBUG_TAG, "sdkCallback onSuccess");
        WritableMap event = Arguments.createMap();
        event.putString("state", "success");
        sendEvent("onSdkCallback", event);
        // The event is emitted before the promise resolves, so event listeners run their side
        // first.
        promise.resolve(successMap());
      }

      @Override
      public void onFailure(Error error) {
        Log.i(DEBUG_TAG, "sdkCallback onFailure code="
          + (error == null ? "" : error.code)
          + " message=" + (error == null ? "" : error.msg));
        WritableMap event = Arguments.createMap();
        event.putString("state", "failure");
        event.putString("code", error == null ? "" : String.valueOf(error.code));
        event.putString("message", error == null ? "" : error.msg);
        sendEvent("onSdkCallback", event);
        reject(promise, error);
      }
    };
  }

  /**
   * Base result for every resolved promise; callers add their own fields to the returned map.
   */
  private WritableMap successMap() {
    WritableMap map = Arguments.createMap();
    map.putBoolean("success", true);
    return map;
  }

  private void resolveRet(Promise promise, int ret) {
    WritableMap map = Arguments.createMap();
    // Return codes 0 and 1001 both count as success. For example, ret 1001 resolves {success:
    // true, ret: 1001} and ret 5 resolves {success: false, ret: 5}. Nothing is rejected here, so
    // JS must check success.
    map.putBoolean("success", ret == 0 || ret == 1001);
    map.putInt("ret", ret);
    promise.resolve(map);
  }

  private void reject(Promise promise, Error error) {
    // A null error rejects with IM_ERROR and a fixed message. Otherwise the numeric code becomes
    // the string reject code, so code 42 rejects as "42" with the SDK's message.
    promise.reject(error == null ? "IM_ERROR" : String.valueOf(error.code),
      error == null ? "Aliyun live message failed" : error.msg);
  }

  private void rejectManagerMissing(Promise promise) {
    promise.reject("NOT_INITIALIZED", "Aliyun live message is not initialized");
  }

  /**
   * Emits through the device event emitter; addListener and removeListeners above exist only so JS
   * emitters can subscribe.
   */
  private void sendEvent(String eventName, WritableMap params) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  /**
   * Long fields seqnum, timestamp and totalMsgs go out as doubles, level goes out as its enum
   * text, and a null message yields an empty map.
   */
  private WritableMap messageToMap(ImMessage message) {
    WritableMap map = Arguments.createMap();
    if (message == null) {
      return map;
    }
    map.putString("groupId", message.groupId);
    map.putString("messageId", message.messageId);
    map.putInt("type", message.type);
    map.putString("data", message.data);
    map.putDouble("seqnum", message.seqnum);
    map.putDouble("timestamp", message.timestamp);
    map.putString("level", String.valueOf(message.level));
    map.putInt("repeatCount", message.repeatCount);
    map.putDouble("totalMsgs", message.totalMsgs);
    map.putMap("sender", userToMap(message.sender));
    return map;
  }

  /**
   * Starts from successMap. groupInfo is an empty map when either the response or its group info
   * is null, and raw keeps the response's toString text.
   */
  private WritableMap joinGroupToMap(ImJoinGroupRsp result) {
    WritableMap map = successMap();
    map.putString("raw", String.valueOf(result));
    map.putMap("groupInfo", groupInfoToMap(result == null ? null : result.getGroupInfo()));
    return map;
  }

  /**
   * Each nested converter tolerates null, so missing admins, statistics or mute status show up as
   * an empty array or map rather than being left out.
   */
  private WritableMap groupInfoToMap(ImGroupInfo groupInfo) {
    WritableMap map = Arguments.createMap();
    if (groupInfo == null) {
      return map;
    }
    map.putString("groupId", groupInfo.getGroupId());
    map.putString("groupName", groupInfo.getGroupName());
    map.putString("groupMeta", groupInfo.getGroupMeta());
    map.putDouble("createTime", groupInfo.getCreateTime());
    map.putString("creator", groupInfo.getCreator());
    map.putArray("admins", stringsToArray(groupInfo.getAdmins()));
    map.putMap("statistics", groupStatisticsToMap(groupInfo.getStatistics()));
    map.putMap("muteStatus", groupMuteStatusToMap(groupInfo.getMuteStatus()));
    map.putBoolean("isBigGroup", groupInfo.isBigGroup());
    map.putString("raw", String.valueOf(groupInfo));
    return map;
  }

  /**
   * groupId follows the same rule as the mute handler: the status's id wins unless it is null or
   * empty. With a null status, groupMeta is null and admins is an empty array.
   */
  private WritableMap groupInfoStatusToMap(String groupId, ImGroupInfoStatus infoStatus) {
    WritableMap map = Arguments.createMap();
    String statusGroupId = infoStatus == null ? null : infoStatus.getGroupId();
    map.putString("groupId", TextUtils.isEmpty(statusGroupId) ? groupId : statusGroupId);
    map.putString("groupMeta", infoStatus == null ? null : infoStatus.getGroupMeta());
    map.putArray("admins", stringsToArray(infoStatus == null ? null : infoStatus.getAdminList()));
    map.putString("raw", String.valueOf(infoStatus));
    return map;
  }

  /**
   * msgAmount is copied key by key with null counts sent as 0. For example, {a: 3, b: null}
   * becomes {a: 3.0, b: 0.0}, and a null map gives an empty msgAmount.
   */
  private WritableMap groupStatisticsToMap(ImGroupStatistics statistics) {
    WritableMap map = Arguments.createMap();
    if (statistics == null) {
      return map;
    }
    map.putInt("pv", statistics.getPv());
    map.putInt("onlineCount", statistics.getOnlineCount());
    WritableMap msgAmount = Arguments.createMap();
    Map<String, Long> rawAmount = statistics.getMsgAmount();
    if (rawAmount != null) {
      for (Map.Entry<String, Long> entry : rawAmount.entrySet()) {
        msgAmount.putDouble(entry.getKey(), entry.getValue() == null ? 0 : entry.getValue());
      }
    }
    map.putMap("msgAmount", msgAmount);
    return map;
  }

  /**
   * The returned map may lack groupId when the status is null; onMuteChange relies on that to fill
   * in its own id.
   */
  private WritableMap groupMuteStatusToMap(ImGroupMuteStatus muteStatus) {
    WritableMap map = Arguments.createMap();
    if (muteStatus == null) {
      return map;
    }
    map.putString("groupId", muteStatus.getGroupId());
    map.putBoolean("muteAll", muteStatus.getMuteAll());
    map.putArray("muteUserList", stringsToArray(muteStatus.getMuteUserList()));
    map.putArray("whiteUserList", stringsToArray(muteStatus.getWhiteUserList()));
    map.putString("raw", String.valueOf(muteStatus));
    return map;
  }

  /**
   * memberCount and pv go out as doubles. joinUsers and leaveUsers are empty arrays when the SDK
   * gives null lists.
   */
  private WritableMap groupMemberChangeToMap(ImGroupMemberChangeInfo changeInfo) {
    WritableMap map = Arguments.createMap();
    if (changeInfo == null) {
      return map;
    }
    map.putString("groupId", changeInfo.getGroupId());
    map.putDouble("memberCount", changeInfo.getMemberCount());
    map.putDouble("pv", changeInfo.getPV());
    map.putBoolean("isBigGroup", changeInfo.isBigGroup());
    map.putArray("joinUsers", usersToArray(changeInfo.getJoinUsers()));
    map.putArray("leaveUsers", usersToArray(changeInfo.getLeaveUsers()));
    map.putString("raw", String.valueOf(changeInfo));
    return map;
  }

  /**
   * Copies only userId and userExtension; a null user gives an empty map, which message senders
   * and user lists then carry.
   */
  private WritableMap userToMap(ImUser user) {
    WritableMap map = Arguments.createMap();
    if (user == null) {
      return map;
    }
    map.putString("userId", user.userId);
    map.putString("userExtension", user.userExtension);
    return map;
  }

  /**
   * A null list becomes an empty array, so JS can always iterate the result.
   */
  private WritableArray stringsToArray(List<String> values) {
    WritableArray array = Arguments.createArray();
    if (values == null) {
      return array;
    }
    for (String value : values) {
      array.pushString(value);
    }
    return array;
  }

  /**
   * A null list gives an empty array, and null entries become empty maps through userToMap.
   */
  private WritableArray usersToArray(ArrayList<ImUser> users) {
    WritableArray array = Arguments.createArray();
    if (users == null) {
      return array;
    }
    for (ImUser user : users) {
      array.pushMap(userToMap(user));
    }
    return array;
  }

  /**
   * A null map, an absent key and an explicit null all yield null, which the callers' emptiness
   * checks then reject.
   */
  private String getString(ReadableMap map, String key) {
    return map == null || !map.hasKey(key) || map.isNull(key) ? null : map.getString(key);
  }

  /**
   * Falls back to the default for a null map, an absent key or an explicit null, as the other
   * readers do.
   */
  private int getInt(ReadableMap map, String key, int defaultValue) {
    return map == null || !map.hasKey(key) || map.isNull(key) ? defaultValue : map.getInt(key);
  }

  private long getLong(ReadableMap map, String key, long defaultValue) {
    // JS numbers arrive as doubles, so the value is read as one and cast, which truncates toward
    // zero: 20.7 becomes 20 and -3.5 becomes -3.
    return map == null || !map.hasKey(key) || map.isNull(key) ? defaultValue : (long) map.getDouble(key);
  }

  private boolean getBoolean(ReadableMap map, String key, boolean defaultValue) {
    return map == null || !map.hasKey(key) || map.isNull(key) ? defaultValue : map.getBoolean(key);
  }

  /**
   * Matching ignores case by uppercasing first. "warn", for instance, is looked up as WARN and
   * falls back to DEBUG if no such constant exists; empty input also gives DEBUG.
   */
  private ImLogLevel parseLogLevel(String value) {
    if (TextUtils.isEmpty(value)) {
      return ImLogLevel.DEBUG;
    }
    try {
      return ImLogLevel.valueOf(value.toUpperCase());
    } catch (IllegalArgumentException e) {
      return ImLogLevel.DEBUG;
    }
  }

  /**
   * Same lookup as parseLogLevel, falling back to NORMAL for empty or unknown names.
   */
  private ImMessageLevel parseMessageLevel(String value) {
    if (TextUtils.isEmpty(value)) {
      return ImMessageLevel.NORMAL;
    }
    try {
      return ImMessageLevel.valueOf(value.toUpperCase());
    } catch (IllegalArgumentException e) {
      return ImMessageLevel.NORMAL;
    }
  }

  private ImSortType parseSortType(String value) {
    // Only "desc", in any case, selects DESC; null, empty or any other text gives ASC.
    return "desc".equalsIgnoreCase(value) ? ImSortType.DESC : ImSortType.ASC;
  }
}
