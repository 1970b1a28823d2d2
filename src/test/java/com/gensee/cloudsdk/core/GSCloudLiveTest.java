/*
 * Runs an audience member through GSCloudLive, starting from MainActivity, against webcasts that
 * LiveBackend opens. Every GSLiveEvent call goes through recorder, once into events as text and
 * once into calls with its raw arguments. awaitEvent polls events while idling the host, so the
 * tests follow the order in which the SDK reports join, leave, chat and user counts. The tests
 * also check which backend requests a join made and what a second RTM client in the webcast's chat
 * room sends and receives. The @After method leaves any session that is still logged in.
 */
package com.gensee.cloudsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.dranora.saas.alphasaas.MainActivity;
import cn.dranora.saas.alphasaas.gscloud.FreshSdkApp;
import cn.dranora.saas.alphasaas.gscloud.GSCloudLiveManager;
import cn.dranora.saas.alphasaas.gscloud.RtcAudioExtrapolationCoordinator;

import com.calvovex.rtm.RtmClient;
import com.calvovex.rtm.bean.CCAccount;
import com.calvovex.rtm.bean.ChatRoomConfig;
import com.calvovex.rtm.bean.VisitorInfo;
import com.calvovex.rtm.listeners.IRtmEventHandler;
import com.gensee.cloudsdk.callback.GSChatEvent;
import com.gensee.cloudsdk.entity.RtcAudioExtrapolationNotify;
import com.gensee.cloudsdk.entity.chat.GSChatMsg;
import com.gensee.cloudsdk.entity.joinparam.GSJoinParam;
import com.gensee.cloudsdk.http.bean.login.pullstream.PullStreamUrl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import jshost.HostTestRunner;
import jshost.JsHost;
import livebackend.LiveBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** An audience joining a webcast through the backend and the RTC/RTM stand-ins. */
@RunWith(HostTestRunner.class)
@Config(application = FreshSdkApp.class)
public class GSCloudLiveTest {
  private JsHost host;
  /**
   * The GSCloudLive held by GSCloudLiveManager's instance.
   */
  private GSCloudLive live;
  /** Every listener call, as "method arg ...". */
  private final List<String> events = new CopyOnWriteArrayList<>();
  /**
   * Each recorded call as its method name and raw argument array, which is null for a call without
   * arguments, for tests that need the objects rather than their text.
   */
  private final List<Object[]> calls = new CopyOnWriteArrayList<>();

  @Before
  public void startApp() throws Exception {
    host = new JsHost(null).start(MainActivity.class);
    live = GSCloudLiveManager.getInstance().getGSCloudLive();
    // Registered before any join, so the join's own events are recorded.
    live.registerGSLiveEvent(recorder(GSLiveEvent.class));
  }

  @After
  public void leave() {
    // Only a session still logged in is left, and the method waits for an onLiveLeave entry before
    // the next test starts.
    if (live.isLogin()) {
      live.leave();
      awaitEvent(e -> e.startsWith("onLiveLeave"));
    }
  }

  @SuppressWarnings("unchecked")
  private <T> T recorder(Class<T> type) {
    // Object methods are answered by the proxy itself: equals compares identity and the others get
    // 0. Every interface call is recorded and returns null.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : 0;
      StringBuilder line = new StringBuilder(method.getName());
      // Arguments follow the method name, each after one space, through their string form;
      // onJoinLive with 1 and an empty message is recorded as onJoinLive 1 followed by a trailing
      // space.
      for (Object arg : args == null ? new Object[0] : args) line.append(' ').append(arg);
      events.add(line.toString());
      calls.add(new Object[] {method.getName(), args});
      return null;
    });
  }

  /**
   * Makes up to 100 passes, checking every recorded event and then calling idle(50) on the host.
   * It returns the first match in recording order, which can be an event recorded before the call.
   */
  private String awaitEvent(Predicate<String> match) {
    for (int i = 0; i < 100; i++) {
      for (String event : events) {
        if (match.test(event)) return event;
      }
      host.idle(50);
    }
    // The failure message lists every event seen, to show what arrived instead.
    throw new AssertionError("no such event in " + events);
  }

  private void join(String webcastId, String nickName, String passCode) {
    GSJoinParam param = new GSJoinParam();
    param.setWebcastId(webcastId);
    param.setNickName(nickName);
    param.setPassCode(passCode);
    param.setThirdPartyUserId("");
    // Joins from the activity that host.activity holds, with the third-party user id set to empty.
    live.joinLive(host.activity.get(), param);
  }

  @Test
  public void audienceJoinsThroughTheBackendAndLeaves() throws Exception {
    // Opens webcast w1 with the password map {"0":"open"}, so the pass code open is accepted.
    LiveBackend.openWebcast("w1", "Class one", "{\"0\":\"open\"}");
    join("w1", "Ann", "open");
    assertEquals("onJoinLive 1 ", awaitEvent(e -> e.startsWith("onJoinLive")));
    assertTrue(live.isLogin());
    // The joiner is an audience member and keeps the nickname it gave.
    assertTrue(live.isSelfAudience());
    assertEquals("Ann", live.getData().getNickName());
    List<String> requests = LiveBackend.requests();
    // Only requests from the last location login on are counted, so entries left in LiveBackend's
    // log by earlier joins do not match; the password check must precede live_login.
    requests = requests.subList(requests.lastIndexOf("POST /login/location"), requests.size());
    assertTrue(requests.toString(), requests.containsAll(List.of("POST /login/location", "GET /ccp/monitor/v2/webcast/w1",
      "POST /ccp/monitor/v2/login/pwd_check", "POST /ccp/monitor/v2/live_login")));
    assertTrue(requests.indexOf("POST /ccp/monitor/v2/login/pwd_check") < requests.indexOf("POST /ccp/monitor/v2/live_login"));
    awaitEvent(e -> e.equals("onUserCount 1"));
    // Heartbeats come later than the join, so the test idles up to 20 times until one for Ann is
    // counted, then requires exactly one.
    for (int i = 0; i < 20 && LiveBackend.heartbeats("Ann") == 0; i++) host.idle(50);
    assertEquals(1, LiveBackend.heartbeats("Ann"));

    live.leave();
    assertEquals("onLiveLeave YBLeaveReason_Normal", awaitEvent(e -> e.startsWith("onLiveLeave")));
    assertFalse(live.isLogin());
    // A second join after the leave is accepted.
    events.clear();
    join("w1", "Ann", "open");
    assertEquals("onJoinLive 1 ", awaitEvent(e -> e.startsWith("onJoinLive")));
  }

  @Test
  public void wrongPasswordAndStoppedServiceEndTheJoin() throws Exception {
    LiveBackend.openWebcast("w2", "Class two", "{\"0\":\"secret\"}");
    // Requests this join makes are those after index before, where the log stood before the join.
    int before = LiveBackend.requests().size();
    join("w2", "Bob", "guess");
    // A wrong pass code ends the join with a negative code and a message, then onLiveLeave with
    // JoinFail; the password check was requested but live_login was not.
    assertEquals("onJoinLive -263263247 密码校验失败", awaitEvent(e -> e.startsWith("onJoinLive")));
    assertEquals("onLiveLeave YBLeaveReason_JoinFail", awaitEvent(e -> e.startsWith("onLiveLeave")));
    List<String> requests = LiveBackend.requests();
    assertTrue(requests.subList(before, requests.size()).contains("POST /ccp/monitor/v2/login/pwd_check"));
    assertFalse(requests.subList(before, requests.size()).contains("POST /ccp/monitor/v2/live_login"));

    events.clear();
    // With the service stopped, even the right pass code fails, with a different code and message.
    LiveBackend.setServiceStopped("w2", true);
    join("w2", "Bob", "secret");
    assertEquals("onJoinLive -263263245 服务已停用，请联系您的专属客服", awaitEvent(e -> e.startsWith("onJoinLive")));
    assertEquals("onLiveLeave YBLeaveReason_JoinFail", awaitEvent(e -> e.startsWith("onLiveLeave")));
    assertFalse(live.isLogin());
  }

  /** Another member of the webcast's chat room, on its own RTM client. */
  private RtmClient member(String webcastId, String name, List<Object[]> received) throws Exception {
    // Records this client's callbacks into received, then logs in a registered visitor with app id
    // cloud_meet. It joins the chat room LiveBackend assigns to the webcast and waits by idling,
    // not by awaiting a callback.
    RtmClient client = RtmClient.Companion.createRtm(host.activity.get());
    client.addEventHandler((IRtmEventHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {IRtmEventHandler.class}, (proxy, method, args) -> {
        if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : 0;
        received.add(new Object[] {method.getName(), args});
        return null;
      }));
    client.setServer("location.cloudlive.example:443");
    VisitorInfo info = client.registerUser(new CCAccount(name, "111111", "v001"));
    CCAccount account = new CCAccount(info.getUser().getUser(), info.getUser().getPasswd(), "v001");
    account.setAppID("cloud_meet");
    client.login(account);
    ChatRoomConfig config = new ChatRoomConfig();
    config.setAppID("cloud_meet");
    config.setChatRoomID(LiveBackend.chatRoomOf(webcastId));
    client.joinChatRoom(config);
    // No login or join callback is awaited; the idle gives both requests time to complete before
    // the caller uses the client.
    host.idle(200);
    return client;
  }

  /**
   * Like awaitEvent but over raw calls: it returns the argument array of the first call to method,
   * making up to 100 passes with idle(50) between them.
   */
  private Object[] awaitCall(List<Object[]> received, String method) {
    for (int i = 0; i < 100; i++) {
      for (Object[] call : received) {
        if (call[0].equals(method)) return (Object[]) call[1];
      }
      host.idle(50);
    }
    throw new AssertionError("no " + method);
  }

  @Test
  public void chatGoesOutOverRtmAndOthersMessagesArrive() throws Exception {
    LiveBackend.openWebcast("w3", "Class three", "{}");
    live.registerGSChatEvent(recorder(GSChatEvent.class));
    join("w3", "Cid", "");
    awaitEvent(e -> e.startsWith("onJoinLive 1"));
    // Gives the joined session idle time before the second member is added.
    host.idle(300);
    List<Object[]> received = new CopyOnWriteArrayList<>();
    RtmClient other = member("w3", "Dee", received);

    // Outgoing text is HTML-escaped: hi <all> reaches the other member as hi &lt;all&gt;, sent
    // with the sender's nickname as name.
    live.getChatApi().chat("hi <all>");
    Object[] toAll = awaitCall(received, "onReceiveMessageToAll");
    JSONObject sent = new JSONObject((String) toAll[0]);
    assertEquals("hi &lt;all&gt;", sent.getString("body"));
    assertEquals("Cid", sent.getString("name"));

    // Incoming bodies are turned back into text: tags are stripped and entities decoded, so
    // <b>hello</b> &amp; bye becomes hello & bye.
    other.sendMessageToChatRoom(LiveBackend.chatRoomOf("w3"), "{\"name\":\"Dee\",\"body\":\"<b>hello</b> &amp; bye\"}");
    awaitEvent(e -> e.startsWith("onChatMsg"));
    GSChatMsg msg = null;
    // The last onChatMsg recorded is used; its first argument is the GSChatMsg.
    for (Object[] call : calls) {
      if (call[0].equals("onChatMsg")) msg = (GSChatMsg) ((Object[]) call[1])[0];
    }
    assertEquals("hello & bye", msg.getContent().getBody());
    assertEquals("Dee", msg.getContent().getName());
    // Each delivered message carries an id.
    assertNotNull(msg.getMid());
    other.logout();
  }

  @Test
  public void extrapolationNotifiesOfAnFlvAudienceAreDelayedAndThrottled() throws Exception {
    LiveBackend.openWebcast("w4", "Class four", "{}");
    // Reset first so nothing queued earlier is delivered; the listener records when each
    // notification arrives and what it was.
    RtcAudioExtrapolationCoordinator coordinator = RtcAudioExtrapolationCoordinator.getInstance();
    coordinator.reset();
    List<Long> deliveredAt = new ArrayList<>();
    List<RtcAudioExtrapolationNotify> delivered = new ArrayList<>();
    coordinator.setDeliverListener(notify -> {
      deliveredAt.add(android.os.SystemClock.elapsedRealtime());
      delivered.add(notify);
    });
    // As the app's bridge would: the role and the pull stream's delay configure the coordinator.
    live.registerGSLiveEvent((GSLiveEvent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GSLiveEvent.class},
      (proxy, method, args) -> {
        // Passes the pull stream's live delay, the joiner's role after onJoinLive and each
        // extrapolation notify to the coordinator, and records bare method names into events.
        if (method.getName().equals("onLivePullStreamUrl")) coordinator.setLiveTimeDelay(((PullStreamUrl) args[0]).getLive_time_delay());
        if (method.getName().equals("onJoinLive")) coordinator.setSelfRole(live.getData().getRole());
        if (method.getName().equals("onRtcAudioExtrapolationNotify")) coordinator.onSdkNotify((RtcAudioExtrapolationNotify) args[0]);
        if (method.getName().startsWith("on")) events.add(method.getName());
        return null;
      }));
    join("w4", "Eve", "");
    // Matches the bare name this second listener adds, not the recorder's onJoinLive 1 entry.
    awaitEvent(e -> e.equals("onJoinLive"));
    host.idle(300);
    RtmClient other = member("w4", "Fay", new CopyOnWriteArrayList<>());
    // The header names the webcast's chat room, which is where the coordinator's notifications
    // come from.
    HashMap<String, String> headers = new HashMap<>(Map.of("room_id", LiveBackend.chatRoomOf("w4")));
    long sentAt = android.os.SystemClock.elapsedRealtime();
    for (int i = 0; i < 3; i++) {
      // Three notifications are sent back to back, with command 7107 and event
      // rtc_audio_extrapolation.
      other.sendCommonMessageToChatRoom(7107, "{\"event\":\"rtc_audio_extrapolation\",\"message\":{}}", headers);
    }
    host.idle(1500);
    // After 1500 of idling nothing may have been delivered yet.
    assertTrue(delivered.isEmpty());
    // Polls with up to 120 idles of 50 until two notifications have been delivered.
    for (int i = 0; i < 120 && delivered.size() < 2; i++) host.idle(50);
    assertEquals(2, delivered.size());
    // Held back for the FLV delay, then at most one per 2000 ms: the three collapse into two.
    assertTrue(deliveredAt.get(0) - sentAt >= 3000);
    assertTrue(deliveredAt.get(1) - deliveredAt.get(0) >= 2000);
    host.idle(2500);
    // A further 2500 of idling brings no third delivery.
    assertEquals(2, delivered.size());
    other.logout();
  }
}
