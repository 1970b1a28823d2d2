/*
 * Stand-in for the native messaging engine under the RTM client (com.calvovex.adapter, a closed
 * SDK) and the messaging server it connects to: keeps the accounts, logins, groups with their
 * messages and settings, and chat rooms of every client in this process in memory, and tells each
 * logged-in client's listener what reaches it, in order, on one engine thread.
 */
package com.calvovex.adapter;

import com.calvovex.adapter.group.StUser;
import com.calvovex.adapter.jnipack.jniclass.LoginUser;
import com.calvovex.adapter.msgdefine.MsgStruct;
import com.calvovex.adapter.msgdefine.submsg.MsgText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All state is static and shared by every session in the process: accounts, sessions and groups
 * sit behind the class lock, while chat-room member lists are read and changed only on the engine
 * thread. Registration, the login check and the synchronized lookups answer on the caller's
 * thread; every listener call is queued on the single daemon engine thread, so each listener hears
 * events in the order they were submitted, always with the lock released. A failed login returns
 * null and gives its reason only through onLoginFailed. Group members are created on first use
 * with speak, video, audio and share set to 1.
 */
public final class AdapterEngine {
  /** What the engine tells a logged-in client. */
  public interface Listener {
    void onLogin(LoginUser user);

    void onLoginFailed(String errorCode);

    void onGroupJoined(String gid, StUser user, boolean agreed);

    void onGroupDetail(String gid);

    void onGroupMessage(MsgStruct message, boolean own);

    void onInvite(String gid, String roomId, String roomName, boolean cancel);

    void onOwnerChanged(String gid, StUser owner, boolean regained);

    void onGroupSetting(String gid, String key, int value, int actMode);

    void onMemberSetting(String gid, StUser member, String key, int value);

    void onChatRoomMessage(int cmd, String body, HashMap<String, String> headers);
  }

  public static final int CMD_USER_JOINED = 7101;
  public static final int CMD_CHAT_ROOM_JOINED = 7103;
  public static final int CMD_MESSAGE_TO_ALL = 7117;

  private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "adapter-engine");
    thread.setDaemon(true);
    return thread;
  });
  private static final AtomicInteger IDS = new AtomicInteger();
  private static final Map<String, Account> ACCOUNTS = new HashMap<>();
  private static final List<Session> SESSIONS = new ArrayList<>();
  private static final Map<String, Group> GROUPS = new HashMap<>();
  private static final Map<String, List<Session>> CHAT_ROOMS = new HashMap<>();

  private AdapterEngine() {}

  private static final class Account {
    final String user;
    final String passwd;
    final String uid;
    final String cid;
    final String name;

    Account(String user, String passwd, String uid, String cid, String name) {
      this.user = user;
      this.passwd = passwd;
      this.uid = uid;
      this.cid = cid;
      this.name = name;
    }
  }

  /** One client's login. */
  public static final class Session {
    final Account account;
    final Listener listener;
    final LoginUser user = new LoginUser();
    volatile boolean open = true;

    Session(Account account, String appId, Listener listener) {
      this.account = account;
      this.listener = listener;
      user.m_sUser = account.user;
      user.m_sUid = account.uid;
      user.m_sCid = account.cid;
      user.m_sName = account.name;
      user.m_sAuthsid = UUID.randomUUID().toString();
      user.m_appid = appId;
    }

    public LoginUser user() {
      return user;
    }
  }

  private static final class Group {
    final String gid;
    final String gcid;
    final Map<String, Integer> settings = new HashMap<>();
    final Map<String, StUser> members = new LinkedHashMap<>();
    final List<MsgStruct> messages = new ArrayList<>();
    final Map<String, Set<String>> readBy = new HashMap<>();
    /** Empty when anyone may join. */
    final String passcode;

    Group(String gid, String gcid, String passcode) {
      this.gid = gid;
      this.gcid = gcid;
      this.passcode = passcode;
    }
  }

  /** A group as the server describes it. */
  public static final class GroupInfo {
    public final Map<String, Integer> settings;
    public final List<StUser> members;

    GroupInfo(Map<String, Integer> settings, List<StUser> members) {
      this.settings = settings;
      this.members = members;
    }
  }

  /**
   * Registers a visitor account named after customUser (or loginName) and returns its login name
   * and password; the same name registered again gets the same account.
   */
  public static synchronized String[] register(String loginName, String password, String customUser) {
    String user = customUser == null || customUser.isEmpty() ? loginName : customUser;
    Account account = ACCOUNTS.get(user);
    if (account == null) {
      int n = IDS.incrementAndGet();
      account = new Account(user, Integer.toHexString((user + password + n).hashCode()), "u" + n, "c" + n, loginName);
      ACCOUNTS.put(user, account);
    }
    return new String[] {account.user, account.passwd};
  }

  /** Opens a login; the listener hears whether it succeeded. */
  public static Session login(String user, String passwd, String appId, Listener listener) {
    Account account;
    synchronized (AdapterEngine.class) {
      account = ACCOUNTS.get(user);
    }
    if (account == null || !account.passwd.equals(passwd)) {
      ENGINE.execute(() -> listener.onLoginFailed(account == null ? "user not exist" : "password error"));
      return null;
    }
    Session session = new Session(account, appId, listener);
    synchronized (AdapterEngine.class) {
      SESSIONS.add(session);
    }
    ENGINE.execute(() -> listener.onLogin(session.user));
    return session;
  }

  public static void logout(Session session) {
    session.open = false;
    ENGINE.execute(() -> {
      synchronized (AdapterEngine.class) {
        SESSIONS.remove(session);
      }
      for (List<Session> room : CHAT_ROOMS.values()) room.remove(session);
    });
  }

  /** Whether uid holds an open login with this auth session id. */
  public static synchronized boolean isAuthorized(String uid, String authSid) {
    for (Session session : SESSIONS) {
      if (session.open && session.user.m_sUid.equals(uid) && session.user.m_sAuthsid.equals(authSid)) return true;
    }
    return false;
  }

  public static synchronized String nameOf(String uid) {
    for (Account account : ACCOUNTS.values()) {
      if (account.uid.equals(uid)) return account.name;
    }
    return null;
  }

  public static synchronized String cidOf(String uid) {
    for (Account account : ACCOUNTS.values()) {
      if (account.uid.equals(uid)) return account.cid;
    }
    return null;
  }

  /** Creates the group of a meeting room; the creator holds control. */
  public static synchronized void createGroup(String gid, String gcid, String ownerUid) {
    Group group = GROUPS.computeIfAbsent(gid, id -> new Group(id, gcid, ""));
    StUser owner = member(group, ownerUid);
    owner.avctl = 1;
    owner.type = 3;
  }

  private static StUser member(Group group, String uid) {
    StUser user = group.members.get(uid);
    if (user == null) {
      user = new StUser();
      user.uid = uid;
      user.cid = cidOf(uid);
      user.name = nameOf(uid);
      user.speak = 1;
      user.video = 1;
      user.audio = 1;
      user.share = 1;
      group.members.put(uid, user);
    }
    return user;
  }

  /** Joins a group, making it with this pass code if it does not exist; a wrong pass code is refused. */
  public static void joinGroup(Session session, String gid, String gcid, String passcode, String nickName) {
    ENGINE.execute(() -> {
      StUser joined;
      boolean agreed;
      synchronized (AdapterEngine.class) {
        Group group = GROUPS.computeIfAbsent(gid, id -> new Group(id, gcid, passcode));
        agreed = group.passcode.isEmpty() || group.passcode.equals(passcode);
        if (agreed) {
          joined = member(group, session.account.uid);
          if (nickName != null && !nickName.isEmpty()) joined.name = nickName;
          joined = joined.copy();
        } else {
          joined = new StUser();
          joined.uid = session.account.uid;
        }
      }
      session.listener.onGroupJoined(gid, joined, agreed);
    });
  }

  public static void downloadGroup(Session session, String gid) {
    ENGINE.execute(() -> session.listener.onGroupDetail(gid));
  }

  public static synchronized GroupInfo group(String gid) {
    Group group = GROUPS.get(gid);
    if (group == null) return new GroupInfo(new HashMap<>(), new ArrayList<>());
    List<StUser> members = new ArrayList<>();
    for (StUser member : group.members.values()) members.add(member.copy());
    return new GroupInfo(new HashMap<>(group.settings), members);
  }

  /** Sends a text to a group; its members hear it, the sender as its own. */
  public static MsgStruct sendGroupText(Session session, String gid, String gcid, String text) {
    MsgStruct message = new MsgStruct();
    message.sMsgId = "m" + IDS.incrementAndGet();
    message.sSesId = gid;
    message.sSesCid = gcid;
    message.sFromUid = session.account.uid;
    message.sFromCid = session.account.cid;
    message.lTime = System.currentTimeMillis();
    message.mbMessage.lMsgSend.add(new MsgText(text));
    ENGINE.execute(() -> {
      List<Session> receivers = new ArrayList<>();
      synchronized (AdapterEngine.class) {
        Group group = GROUPS.get(gid);
        if (group == null || !group.members.containsKey(session.account.uid)) return;
        group.messages.add(message);
        for (Session other : SESSIONS) {
          if (group.members.containsKey(other.account.uid)) receivers.add(other);
        }
      }
      for (Session other : receivers) other.listener.onGroupMessage(message, other == session);
    });
    return message;
  }

  /** The group's messages sent before endTime (0: any), newest page first. */
  public static synchronized List<MsgStruct> messages(String gid, int page, int count, long endTime) {
    Group group = GROUPS.get(gid);
    List<MsgStruct> found = new ArrayList<>();
    if (group == null) return found;
    for (MsgStruct message : group.messages) {
      if (endTime <= 0 || message.lTime < endTime) found.add(message);
    }
    int to = Math.max(0, found.size() - page * count);
    int from = Math.max(0, to - count);
    return new ArrayList<>(found.subList(from, to));
  }

  public static synchronized boolean markRead(String uid, String gid, List<String> msgIds) {
    Group group = GROUPS.get(gid);
    if (group == null) return false;
    for (String id : msgIds) group.readBy.computeIfAbsent(id, k -> new HashSet<>()).add(uid);
    return true;
  }

  public static synchronized long unreadCount(String uid, String gid) {
    Group group = GROUPS.get(gid);
    if (group == null) return 0;
    long unread = 0;
    for (MsgStruct message : group.messages) {
      Set<String> readers = group.readBy.get(message.sMsgId);
      if (!uid.equals(message.sFromUid) && (readers == null || !readers.contains(uid))) unread++;
    }
    return unread;
  }

  public static void invite(String gid, String roomId, String roomName, List<String> uids, boolean cancel) {
    ENGINE.execute(() -> {
      for (Session session : sessionsOf(uids)) session.listener.onInvite(gid, roomId, roomName, cancel);
    });
  }

  public static void setOwner(Session session, String gid, String uid, boolean regain) {
    ENGINE.execute(() -> {
      StUser owner;
      synchronized (AdapterEngine.class) {
        Group group = GROUPS.get(gid);
        if (group == null) return;
        for (StUser member : group.members.values()) member.avctl = 0;
        owner = member(group, uid);
        owner.avctl = 1;
        owner = owner.copy();
      }
      for (Session member : membersOnline(gid)) member.listener.onOwnerChanged(gid, owner, regain);
    });
  }

  public static void setGroupSetting(String gid, String key, int value, int actMode) {
    ENGINE.execute(() -> {
      synchronized (AdapterEngine.class) {
        Group group = GROUPS.get(gid);
        if (group == null) return;
        group.settings.put(key, value);
      }
      for (Session member : membersOnline(gid)) member.listener.onGroupSetting(gid, key, value, actMode);
    });
  }

  public static void setMemberSetting(String gid, List<String> uids, String key, int value) {
    ENGINE.execute(() -> {
      List<StUser> changed = new ArrayList<>();
      synchronized (AdapterEngine.class) {
        Group group = GROUPS.get(gid);
        if (group == null) return;
        for (String uid : uids) {
          StUser member = group.members.get(uid);
          if (member == null) continue;
          try {
            StUser.class.getField(key).setInt(member, value);
          } catch (ReflectiveOperationException e) {
            return;
          }
          changed.add(member.copy());
        }
      }
      for (Session session : membersOnline(gid)) {
        for (StUser member : changed) session.listener.onMemberSetting(gid, member, key, value);
      }
    });
  }

  public static void answerApply(String gid, String uid, boolean agree) {
    ENGINE.execute(() -> {
      StUser applicant;
      synchronized (AdapterEngine.class) {
        Group group = GROUPS.get(gid);
        if (group == null) return;
        applicant = agree ? member(group, uid).copy() : new StUser();
        applicant.uid = uid;
      }
      for (Session session : sessionsOf(List.of(uid))) session.listener.onGroupJoined(gid, applicant, agree);
    });
  }

  private static synchronized List<Session> membersOnline(String gid) {
    Group group = GROUPS.get(gid);
    List<Session> online = new ArrayList<>();
    if (group == null) return online;
    for (Session session : SESSIONS) {
      if (group.members.containsKey(session.account.uid)) online.add(session);
    }
    return online;
  }

  private static synchronized List<Session> sessionsOf(List<String> uids) {
    List<Session> found = new ArrayList<>();
    for (Session session : SESSIONS) {
      if (uids.contains(session.account.uid)) found.add(session);
    }
    return found;
  }

  /** Joins a chat room: the joiner hears that it joined, the others that a user joined. */
  public static void joinChatRoom(Session session, String roomId) {
    ENGINE.execute(() -> {
      List<Session> room = CHAT_ROOMS.computeIfAbsent(roomId, id -> new ArrayList<>());
      if (!room.contains(session)) room.add(session);
      String body = "{\"room_id\":\"" + roomId + "\",\"uid\":\"" + session.account.uid + "\",\"name\":\"" + session.account.name + "\"}";
      for (Session member : new ArrayList<>(room)) {
        int cmd = member == session ? CMD_CHAT_ROOM_JOINED : CMD_USER_JOINED;
        member.listener.onChatRoomMessage(cmd, body, headers(session, roomId, cmd));
      }
    });
  }

  /** Sends a command to a chat room; every other member of the room receives it. */
  public static void sendToChatRoom(Session session, String roomId, int cmd, String body, Map<String, String> extra) {
    ENGINE.execute(() -> {
      List<Session> room = CHAT_ROOMS.get(roomId);
      if (room == null || !room.contains(session)) return;
      HashMap<String, String> headers = headers(session, roomId, cmd);
      if (extra != null) {
        for (Map.Entry<String, String> entry : extra.entrySet()) headers.putIfAbsent(entry.getKey(), entry.getValue());
      }
      for (Session member : new ArrayList<>(room)) {
        if (member != session) member.listener.onChatRoomMessage(cmd, body, new HashMap<>(headers));
      }
    });
  }

  private static HashMap<String, String> headers(Session from, String roomId, int cmd) {
    HashMap<String, String> headers = new HashMap<>();
    headers.put("id", "cm" + IDS.incrementAndGet());
    headers.put("ts", String.valueOf(System.currentTimeMillis()));
    headers.put("room_id", roomId);
    headers.put("cmd", String.valueOf(cmd));
    headers.put("from_uid", from.account.uid);
    headers.put("from_cid", from.account.cid);
    headers.put("from_dev", "Android");
    return headers;
  }
}
