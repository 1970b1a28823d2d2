package com.calvovex.rtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.dranora.saas.alphasaas.MainActivity;

import com.calvovex.Calls;
import com.calvovex.adapter.roster.IRosterBase;
import com.calvovex.rtm.bean.CCAccount;
import com.calvovex.rtm.bean.ChatRoomConfig;
import com.calvovex.rtm.bean.VisitorInfo;
import com.calvovex.rtm.listeners.IRtmEventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class RtmClientTest {
  /**
   * Timeout passed to every Calls.await.
   */
  static final long T = 5000;
  Application app;

  @Before
  public void startTheApp() throws Exception {
    // Starts the app at MainActivity before each test; nothing logs the clients out afterwards,
    // unlike the RTC tests.
    new JsHost(null).start(MainActivity.class);
    app = RuntimeEnvironment.getApplication();
  }

  RtmClient loggedIn(Calls calls, String name) throws Exception {
    RtmClient client = RtmClient.Companion.createRtm(app);
    client.addEventHandler(calls.of(IRtmEventHandler.class));
    assertTrue(client.setServer("127.0.0.1:8443"));
    CCAccount account = new CCAccount(name, "111111", "v001");
    // Registration carries a custom user made from the name, such as alice-rtm for alice.
    account.setCustomUser(name + "-rtm");
    VisitorInfo visitor = client.registerUser(account);
    // Login uses the user and password that registration returned, not the ones that were sent.
    client.login(new CCAccount(visitor.getUser().getUser(), visitor.getUser().getPasswd(), "v001"));
    calls.await("onLoginSuccess", T);
    return client;
  }

  /**
   * Sends the join request without waiting for its result, so callers await onChatRoomJoinSuccess
   * themselves; the app id is always cloud_meet.
   */
  static void joinChatRoom(RtmClient client, String roomId) {
    ChatRoomConfig config = new ChatRoomConfig();
    config.setAppID("cloud_meet");
    config.setChatRoomID(roomId);
    client.joinChatRoom(config);
  }

  @Test
  public void aChatRoomMessageReachesTheOtherClient() throws Exception {
    Calls aliceCalls = new Calls();
    Calls bobCalls = new Calls();
    RtmClient alice = loggedIn(aliceCalls, "alice");
    RtmClient bob = loggedIn(bobCalls, "bob");

    joinChatRoom(alice, "chat-1");
    aliceCalls.await("onChatRoomJoinSuccess", T);
    joinChatRoom(bob, "chat-1");
    bobCalls.await("onChatRoomJoinSuccess", T);
    // Awaiting Alice's onUserJoined makes sure both clients are in the room before the message is
    // sent.
    aliceCalls.await("onUserJoined", T);

    alice.sendMessageToChatRoom("chat-1", "{\"body\":\"hello\"}");
    // onReceiveMessageToAll gives the body unchanged, then a header map holding the sender's uid,
    // the room id and the command 7117.
    Object[] received = bobCalls.await("onReceiveMessageToAll", T).args;
    assertEquals("{\"body\":\"hello\"}", received[0]);
    Map<?, ?> headers = (Map<?, ?>) received[1];
    assertEquals(alice.getLoginUserInfo().uid, headers.get("from_uid"));
    assertEquals("chat-1", headers.get("room_id"));
    assertEquals("7117", headers.get("cmd"));

    alice.logout();
    aliceCalls.await("onLogouted", T);
    // After logout the client holds no user info.
    assertNull(alice.getLoginUserInfo());
  }

  @Test
  public void loginNeedsTheServerAndTheRegisteredPassword() throws Exception {
    Calls calls = new Calls();
    RtmClient client = RtmClient.Companion.createRtm(app);
    client.addEventHandler(calls.of(IRtmEventHandler.class));
    // Registering before any server is set returns null; setServer rejects an address without a
    // port and accepts host:port.
    assertNull(client.registerUser(new CCAccount("carol", "111111", "v001")));
    assertFalse(client.setServer("no port"));
    assertTrue(client.setServer("127.0.0.1:8443"));
    VisitorInfo visitor = client.registerUser(new CCAccount("carol", "111111", "v001"));
    // Appending x to the issued password makes login fail with the message password error, and no
    // user info is kept.
    client.login(new CCAccount(visitor.getUser().getUser(), visitor.getUser().getPasswd() + "x", "v001"));
    assertEquals("password error", calls.await("onLoginFailed", T).args[0]);
    assertNull(client.getLoginUserInfo());
  }

  @Test
  public void aGroupRefusesAWrongPassCodeAndListsItsMembers() throws Exception {
    Calls aliceCalls = new Calls();
    Calls bobCalls = new Calls();
    RtmClient alice = loggedIn(aliceCalls, "alice");
    RtmClient bob = loggedIn(bobCalls, "bob");

    // The first joiner makes the group with its pass code.
    alice.joinGroup("group-locked", "gc-1", "1234", "Alice");
    // The third argument of onApplyResponse tells whether the join was accepted; the first
    // joiner's pass code is accepted.
    assertEquals(true, aliceCalls.await("onApplyResponse", T).args[2]);
    bob.joinGroup("group-locked", "gc-1", "0000", "Bob");
    assertEquals(false, bobCalls.await("onApplyResponse", T).args[2]);
    // Bob can still read the group's members after his join was refused, and the list holds Alice
    // alone.
    assertEquals(List.of(alice.getLoginUserInfo().uid), ids(bob.getDepartmentMember("group-locked")));
    bob.joinGroup("group-locked", "gc-1", "1234", "Bob");
    assertEquals(true, bobCalls.await("onApplyResponse", T).args[2]);
    // With the right pass code Bob is added, and members are listed in join order; counting with
    // an empty second argument gives 2.
    assertEquals(List.of(alice.getLoginUserInfo().uid, bob.getLoginUserInfo().uid), ids(bob.getDepartmentMember("group-locked")));
    assertEquals(Integer.valueOf(2), bob.getDepartentMemberNum("group-locked", ""));
  }

  /**
   * Reduces roster entries to their ids, keeping order so the assertions also check join order.
   */
  static List<String> ids(List<IRosterBase> members) {
    List<String> ids = new ArrayList<>();
    for (IRosterBase member : members) ids.add(member.getId());
    return ids;
  }
}
