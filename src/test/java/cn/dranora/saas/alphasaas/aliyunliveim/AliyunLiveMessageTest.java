/*
 * Tests the AliyunLiveMessage native module by making JS-style calls through JsHost against the IM
 * SDK's process-wide AliVCIMEngine. Extra ImEngine clients, created by member, act as teachers and
 * students in the same groups. Most tests go through started and loggedIn to init and log in, let
 * other members create and join a group, then check the module's resolve, reject and event lines.
 * They also check what the other members receive through their own listeners. states pulls
 * connection states out of host.lines, and network fires Robolectric connectivity broadcasts to
 * simulate losing and regaining the network.
 */
package cn.dranora.saas.alphasaas.aliyunliveim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.dranora.saas.alphasaas.MainActivity;

import com.aliyun.im.AliVCIMEngine;
import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImAuth;
import com.aliyun.im.interaction.ImCreateGroupReq;
import com.aliyun.im.interaction.ImEngine;
import com.aliyun.im.interaction.ImGroupInfoStatus;
import com.aliyun.im.interaction.ImGroupListener;
import com.aliyun.im.interaction.ImGroupMemberChangeInfo;
import com.aliyun.im.interaction.ImGroupMuteStatus;
import com.aliyun.im.interaction.ImInterface;
import com.aliyun.im.interaction.ImJoinGroupReq;
import com.aliyun.im.interaction.ImLeaveGroupReq;
import com.aliyun.im.interaction.ImLoginReq;
import com.aliyun.im.interaction.ImMessage;
import com.aliyun.im.interaction.ImMessageListener;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkConfig;
import com.aliyun.im.interaction.ImSdkValueCallback;
import com.aliyun.im.interaction.ImListGroupUserReq;
import com.aliyun.im.interaction.ImListGroupUserRsp;
import com.aliyun.im.interaction.ImSendMessageToGroupReq;
import com.aliyun.im.interaction.ImSendMessageToGroupRsp;

import java.util.ArrayList;
import java.util.List;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(HostTestRunner.class)
public class AliyunLiveMessageTest {
  /**
   * Carries both appId and appSign, which init requires. started uses it, and
   * initLoginLogoutDestroy sends it twice.
   */
  private static final String INIT = "AliyunLiveMessage.init [{\"appId\":\"app\",\"appSign\":\"sign\",\"deviceId\":\"d1\",\"logLevel\":\"info\"}]";

  /**
   * Holds every client made by member so that tearDown can log each one out. JUnit makes a new
   * test instance per method, so the list starts empty in each test.
   */
  private final List<ImInterface> members = new ArrayList<>();

  @After
  public void tearDown() {
    // The SDK entry point and the service stand-in live for the whole process, as on a device.
    AliVCIMEngine.instance().unInit();
    for (ImInterface member : members) {
      member.logout(null);
    }
  }

  @Test
  public void initLoginLogoutDestroy() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    // Before init, module calls reject with NOT_INITIALIZED, but login is refused with code 601
    // instead.
    assertEquals("reject NOT_INITIALIZED Aliyun live message is not initialized",
      host.runAndAwait("AliyunLiveMessage.joinGroup [\"g\"]", "reject", 5000));
    assertEquals("reject 601 SDK未初始化", host.runAndAwait(login("u1"), "reject", 5000));
    // An init without appSign rejects with PARAM_ERROR.
    assertEquals("reject PARAM_ERROR appId and appSign are required",
      host.runAndAwait("AliyunLiveMessage.init [{\"appId\":\"app\"}]", "reject", 5000));
    assertEquals("resolve {\"ret\":0,\"success\":true}", host.runAndAwait(INIT, "resolve", 5000));
    // A second init on an engine that is already initialized still reports success, but with ret
    // 1001 instead of 0.
    assertEquals("resolve {\"ret\":1001,\"success\":true}", host.runAndAwait(INIT, "resolve", 5000));
    assertEquals("reject PARAM_ERROR userId and auth are required",
      host.runAndAwait("AliyunLiveMessage.login [{\"userId\":\"u1\"}]", "reject", 5000));
    assertEquals("resolve {\"success\":true}", host.runAndAwait(login("u1"), "resolve", 5000));
    assertEquals("u1", AliVCIMEngine.instance().getCurrentUserId());
    assertEquals("resolve {\"success\":true}", host.runAndAwait("AliyunLiveMessage.logout", "resolve", 5000));
    // states keeps only the state field of each connection event, so one login and logout give
    // connecting, connected, disconnected.
    assertEquals(List.of("connecting", "connected", "disconnected"), states(host));
    assertTrue(AliVCIMEngine.instance().isLogout());
    // After destroy, calls reject with NOT_INITIALIZED again, as they did before init.
    assertEquals("resolve {\"ret\":0,\"success\":true}", host.runAndAwait("AliyunLiveMessage.destroy", "resolve", 5000));
    assertEquals("reject NOT_INITIALIZED Aliyun live message is not initialized",
      host.runAndAwait("AliyunLiveMessage.muteAll [\"g\"]", "reject", 5000));
  }

  @Test
  public void loginWithoutTokenFailsAndCallsBeforeLoginAreRefused() throws Exception {
    JsHost host = started();
    // Once initialized but not logged in, logout and joinGroup both reject with 4002.
    assertEquals("reject 4002 not logged in", host.runAndAwait("AliyunLiveMessage.logout", "reject", 5000));
    assertEquals("reject 4002 not logged in", host.runAndAwait("AliyunLiveMessage.joinGroup [\"g\"]", "reject", 5000));
    // Auth without a token rejects with 4004. It also emits a failed connection state whose code
    // is a string. The await prefix ends in {"code" so that it picks this event and not the
    // earlier state lines.
    assertEquals("reject 4004 auth token is empty", host.runAndAwait(
      "AliyunLiveMessage.login [{\"userId\":\"u1\",\"auth\":{\"nonce\":\"n\"}}]", "reject", 5000));
    assertEquals("event onConnectionStateChanged {\"code\":\"4004\",\"state\":\"failed\",\"message\":\"auth token is empty\"}",
      host.await("event onConnectionStateChanged {\"code\"", 5000));
  }

  @Test
  public void joinListAndLeaveGroup() throws Exception {
    JsHost host = loggedIn("u-join");
    // The teacher creates g-join and s1-join joins it. When u-join joins, the group has creator
    // t-join and three members online.
    ImInterface teacher = member("t-join", "g-join");
    member("s1-join", "g-join");
    // An unknown group rejects with 4005, and leaving a group not yet joined rejects with 4007.
    assertEquals("reject 4005 group nope does not exist", host.runAndAwait("AliyunLiveMessage.joinGroup [\"nope\"]", "reject", 5000));
    assertEquals("reject 4007 not in group g-join", host.runAndAwait("AliyunLiveMessage.leaveGroup [\"g-join\"]", "reject", 5000));
    String joined = host.runAndAwait("AliyunLiveMessage.joinGroup [\"g-join\"]", "resolve", 5000);
    assertTrue(joined, joined.contains("\"creator\":\"t-join\"") && joined.contains("\"onlineCount\":3"));
    member("s2-join", "g-join");
    // Pages come in join order. A page of 3 gives t-join, s1-join, u-join with hasMore true and
    // token 3, the number already listed. Token 3 then gives s2-join, hasMore false and token 4.
    assertEquals("[t-join, s1-join, u-join] true 3", page(host.runAndAwait(
      "AliyunLiveMessage.listGroupUsers [{\"groupId\":\"g-join\",\"pageSize\":3}]", "resolve", 5000)));
    assertEquals("[s2-join] false 4", page(host.runAndAwait(
      "AliyunLiveMessage.listGroupUsers [{\"groupId\":\"g-join\",\"pageSize\":3,\"nextPageToken\":3}]", "resolve", 5000)));
    // DESC puts the newest joins first. A page of 2 gives s2-join, then u-join, with token 2.
    assertEquals("[s2-join, u-join] true 2", page(host.runAndAwait(
      "AliyunLiveMessage.listGroupUsers [{\"groupId\":\"g-join\",\"pageSize\":2,\"sortType\":\"DESC\"}]", "resolve", 5000)));
    assertEquals("resolve {\"success\":true}", host.runAndAwait("AliyunLiveMessage.leaveGroup [\"g-join\"]", "resolve", 5000));
    // Leaving emits onGroupExited with reason 1.
    assertEquals("event onGroupExited {\"reason\":1,\"groupId\":\"g-join\"}", host.await("event onGroupExited", 5000));
    // The teacher's own listing no longer contains u-join, so the leave reached the group and not
    // only the local client.
    assertEquals(List.of("t-join", "s1-join", "s2-join"), listed(teacher, "g-join"));
  }

  @Test
  public void groupMessageReachesTheOtherMembers() throws Exception {
    JsHost host = loggedIn("u-msg");
    ImInterface teacher = member("t-msg", "g-msg");
    List<ImMessage> received = new ArrayList<>();
    // Only group messages are recorded, so received counts what the teacher got in this group.
    teacher.getMessageManager().addMessageListener(new ImMessageListener() {
      @Override public void onDeleteGroupMessage(String messageId, String groupId) {}
      @Override public void onRecvC2cMessage(ImMessage message) {}
      @Override public void onRecvGroupMessage(ImMessage message, String groupId) { received.add(message); }
    });
    host.runAndAwait("AliyunLiveMessage.joinGroup [\"g-msg\"]", "resolve", 5000);
    String sent = host.runAndAwait("AliyunLiveMessage.sendGroupMessage [{\"groupId\":\"g-msg\",\"data\":\"hi\",\"type\":2,\"level\":\"high\"}]", "resolve", 5000);
    assertEquals(1, received.size());
    // The messageId resolved to JS is the same id the teacher received.
    assertEquals("resolve {\"messageId\":\"" + received.get(0).messageId + "\",\"success\":true}", sent);
    assertEquals("hi", received.get(0).data);
    assertEquals("u-msg", received.get(0).sender.userId);
    // The teacher's reply reaches JS as onGroupMessage with seqnum 2, following the one message
    // sent before it.
    assertEquals("ok", send(teacher, "g-msg", "welcome", false));
    String event = host.await("event onGroupMessage", 5000);
    assertTrue(event, event.contains("\"data\":\"welcome\"") && event.contains("\"userId\":\"t-msg\"")
      && event.contains("\"seqnum\":2") && event.contains("\"groupId\":\"g-msg\""));
    // The count is still 1, so the teacher's own message was not delivered back to the teacher.
    assertEquals(1, received.size());
  }

  @Test
  public void muteAllStopsSendingUntilCancelled() throws Exception {
    JsHost host = loggedIn("u-mute");
    ImInterface teacher = member("t-mute", "g-mute");
    List<String> mutes = new ArrayList<>();
    // Records each mute change the teacher sees as "groupId muteAll".
    teacher.getGroupManager().addGroupListener(new ImGroupListener() {
      @Override public void onExit(String groupId, int reason) {}
      @Override public void onInfoChange(String groupId, ImGroupInfoStatus status) {}
      @Override public void onMemberChange(ImGroupMemberChangeInfo info) {}
      @Override public void onMuteChange(String groupId, ImGroupMuteStatus status) { mutes.add(groupId + " " + status.getMuteAll()); }
    });
    host.runAndAwait("AliyunLiveMessage.joinGroup [\"g-mute\"]", "resolve", 5000);
    assertEquals("resolve {\"success\":true}", host.runAndAwait("AliyunLiveMessage.muteAll [\"g-mute\"]", "resolve", 5000));
    assertTrue(host.await("event onGroupMuteChanged", 5000).contains("\"muteAll\":true"));
    // While the group is muted, a send from JS rejects with 4008. The teacher's send fails with
    // 4008 too, unless skipMuteCheck is set.
    assertEquals("reject 4008 group g-mute is muted", host.runAndAwait(
      "AliyunLiveMessage.sendGroupMessage [{\"groupId\":\"g-mute\",\"data\":\"x\"}]", "reject", 5000));
    assertEquals("fail 4008", send(teacher, "g-mute", "y", false));
    assertEquals("ok", send(teacher, "g-mute", "z", true));
    host.runAndAwait("AliyunLiveMessage.cancelMuteAll [\"g-mute\"]", "resolve", 5000);
    // The teacher saw the mute and then the cancel, in that order.
    assertEquals(List.of("g-mute true", "g-mute false"), mutes);
    assertTrue(host.runAndAwait("AliyunLiveMessage.sendGroupMessage [{\"groupId\":\"g-mute\",\"data\":\"x\"}]", "resolve", 5000)
      .contains("messageId"));
  }

  @Test
  public void membersJoiningAndLeavingReachJs() throws Exception {
    JsHost host = loggedIn("u-mem");
    ImInterface teacher = member("t-mem", "g-mem");
    host.runAndAwait("AliyunLiveMessage.joinGroup [\"g-mem\"]", "resolve", 5000);
    // s-mem joins after u-mem. Then the teacher logs out and s-mem leaves through its group
    // manager, so the group shrinks in two steps.
    ImInterface student = member("s-mem", "g-mem");
    teacher.logout(null);
    student.getGroupManager().leaveGroup(new ImLeaveGroupReq("g-mem"), new Result<>());
    host.idle(50);
    List<String> changes = new ArrayList<>();
    // Scans every line since the host started. The first regex rewrites each event as "+joinUsers
    // -leaveUsers memberCount". The second reduces each user object to its userId, and it relies
    // on userExtension coming before userId. For example, u-mem's own join becomes "+[u-mem] -[]
    // 2".
    for (String line : host.lines) {
      if (line.startsWith("event onGroupMemberChanged")) {
        changes.add(line.replaceAll(".*\"joinUsers\":(\\[[^\\]]*]).*\"memberCount\":(\\d+),\"leaveUsers\":(\\[[^\\]]*]).*", "+$1 -$3 $2")
          .replaceAll("\\{\"userExtension\":[^,]*,\"userId\":\"([^\"]*)\"}", "$1"));
      }
    }
    // Counts run 2, 3, 2, 1 as u-mem joins, s-mem joins, t-mem logs out and s-mem leaves. A logout
    // therefore counts as leaving the group.
    assertEquals(List.of("+[u-mem] -[] 2", "+[s-mem] -[] 3", "+[] -[t-mem] 2", "+[] -[s-mem] 1"), changes);
  }

  @Test
  public void networkLossAndReturnFollowTheLink() throws Exception {
    JsHost host = loggedIn("u-net");
    member("t-net", "g-net");
    host.runAndAwait("AliyunLiveMessage.joinGroup [\"g-net\"]", "resolve", 5000);
    // The network goes up, down, then up. The drop and the return add disconnected, connecting and
    // reconnected after the login's connecting and connected.
    network(true);
    network(false);
    network(true);
    host.idle(50);
    assertEquals(List.of("connecting", "connected", "disconnected", "connecting", "reconnected"), states(host));
    // On reconnect the module also emits a raw event whose text includes the joined group as
    // groupId=g-net.
    String reconnected = host.await("event onConnectionStateChanged {\"raw\"", 5000);
    assertTrue(reconnected, reconnected.contains("groupId=g-net"));
    // Here the disconnected event carries a numeric code 2, unlike the string code in the token
    // failure.
    assertTrue(host.lines.contains("event onConnectionStateChanged {\"code\":2,\"state\":\"disconnected\"}"));
  }

  /**
   * Sets the active network in the ConnectivityManager shadow to a WiFi network that is connected
   * or disconnected. It then broadcasts CONNECTIVITY_ACTION and idles the main looper, so
   * receivers have run before it returns.
   */
  private void network(boolean connected) {
    Context app = RuntimeEnvironment.getApplication();
    ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
      connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
      ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  private static String login(String userId) {
    // Builds a complete login with userExtension and an auth object holding nonce, timestamp, role
    // and token.
    return "AliyunLiveMessage.login [{\"userId\":\"" + userId + "\",\"userExtension\":\"ext\",\"auth\":{\"nonce\":\"n\",\"timestamp\":1700000000,\"role\":\"user\",\"token\":\"tok\"}}]";
  }

  private JsHost started() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    host.runAndAwait(INIT, "resolve", 5000);
    return host;
  }

  private JsHost loggedIn(String userId) throws Exception {
    JsHost host = started();
    assertEquals("resolve {\"success\":true}", host.runAndAwait(login(userId), "resolve", 5000));
    return host;
  }

  /** A listGroupUsers result as "[userIds] hasMore nextPageToken". */
  private static String page(String line) {
    // Collects userIds in their order in the line, then appends hasMore and nextPageToken. If
    // hasMore does not come before nextPageToken, replaceAll finds no match and appends the whole
    // line.
    List<String> ids = new ArrayList<>();
    java.util.regex.Matcher user = java.util.regex.Pattern.compile("\"userId\":\"([^\"]+)\"").matcher(line);
    while (user.find()) {
      ids.add(user.group(1));
    }
    return ids + line.replaceAll(".*\"hasMore\":(\\w+).*\"nextPageToken\":(\\d+).*", " $1 $2");
  }

  private static List<String> states(JsHost host) {
    List<String> states = new ArrayList<>();
    for (String line : host.lines) {
      if (line.startsWith("event onConnectionStateChanged")) {
        // Keeps the lowercase state value. A line without a lowercase quoted state stays whole.
        states.add(line.replaceAll(".*\"state\":\"([a-z]+)\".*", "$1"));
      }
    }
    return states;
  }

  /** Another user of the IM service, on an engine of its own, in the group (made by the first). */
  private ImInterface member(String userId, String groupId) {
    ImEngine engine = ImEngine.createEngine();
    ImSdkConfig config = new ImSdkConfig();
    config.appId = "app";
    config.appSign = "sign";
    // init returns 0 on success.
    assertEquals(0, engine.init(RuntimeEnvironment.getApplication(), config));
    ImLoginReq req = new ImLoginReq();
    req.user.userId = userId;
    req.userAuth = new ImAuth("n", 1, "user", "tok");
    ImInterface member = engine.getInterface();
    Result<Object> result = new Result<>();
    member.login(req, result);
    // The outcome is read straight after login, so this relies on the callback running before
    // login returns; otherwise outcome is still null.
    assertEquals("ok", result.outcome);
    members.add(member);
    ImCreateGroupReq create = new ImCreateGroupReq();
    create.groupId = groupId;
    // The createGroup outcome is not checked. For a group that already exists, member still goes
    // on to join it.
    member.getGroupManager().createGroup(create, new Result<>());
    member.getGroupManager().joinGroup(new ImJoinGroupReq(groupId), new Result<>());
    return member;
  }

  /**
   * Returns "ok" or "fail <code>" once the SDK has run the callback. skipMuteCheck lets the
   * message through a group mute, as muteAllStopsSendingUntilCancelled shows.
   */
  private static String send(ImInterface member, String groupId, String data, boolean skipMuteCheck) {
    ImSendMessageToGroupReq req = new ImSendMessageToGroupReq();
    req.groupId = groupId;
    req.data = data;
    req.skipMuteCheck = skipMuteCheck;
    Result<ImSendMessageToGroupRsp> result = new Result<>();
    member.getMessageManager().sendGroupMessage(req, result);
    return result.outcome;
  }

  /**
   * Lists up to 10 users. ids is filled only if the success callback runs before listGroupUser
   * returns; on failure it stays empty.
   */
  private static List<String> listed(ImInterface member, String groupId) {
    ImListGroupUserReq req = new ImListGroupUserReq();
    req.groupId = groupId;
    req.pageSize = 10;
    List<String> ids = new ArrayList<>();
    member.getGroupManager().listGroupUser(req, new Result<ImListGroupUserRsp>() {
      @Override public void onSuccess(ImListGroupUserRsp value) {
        value.userList.forEach(user -> ids.add(user.userId));
      }
    });
    return ids;
  }

  /**
   * Serves as the callback for SDK calls with and without a result value. outcome stays null until
   * a callback runs.
   */
  private static class Result<T> implements ImSdkCallback, ImSdkValueCallback<T> {
    String outcome;

    @Override public void onSuccess() { outcome = "ok"; }
    @Override public void onSuccess(T value) { outcome = "ok"; }
    @Override public void onFailure(Error error) { outcome = "fail " + error.code; }
  }
}
