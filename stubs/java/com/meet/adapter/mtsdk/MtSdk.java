/*
 * Stand-in for the native meeting SDK and the meeting service behind it (com.meet.adapter.mtsdk,
 * a closed SDK): keeps the meeting rooms of every client in this process in memory. A room gets a
 * chat group in the messaging engine (com.calvovex.adapter) and its media in the conference
 * server (com.calvovex.owt), which issues the join tokens and closes the room's media.
 */
package com.meet.adapter.mtsdk;

import android.util.Base64;

import com.calvovex.adapter.AdapterEngine;
import com.calvovex.owt.base.MediaConstraints;
import com.calvovex.owt.conference.ConferenceServer;
import com.meet.adapter.mtsdk.docshare.DocShareInfoRes;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class MtSdk {
  private static final AtomicInteger IDS = new AtomicInteger(100000);
  private static final Map<String, String> ACCESS = new HashMap<>();
  private static final Map<String, Room> ROOMS = new HashMap<>();

  private MtSdk() {}

  private static final class Room {
    final String id;
    final String name;
    final String groupId;
    final String groupCid;
    final String creatorUid;
    final long createdTime = System.currentTimeMillis();
    final Set<String> joined = new HashSet<>();
    final Map<String, Boolean> voiceActive = new HashMap<>();
    final List<VoiceLayout> layouts = defaultLayouts();
    String hostUid;
    String recordId = "";
    String layoutId = "1";
    int pollingInterval = 10;
    boolean serviceStopped;

    Room(String id, String name, String creatorUid) {
      this.id = id;
      this.name = name;
      this.groupId = "g" + id;
      this.groupCid = "gc" + id;
      this.creatorUid = creatorUid;
      this.hostUid = creatorUid;
    }
  }

  private static List<VoiceLayout> defaultLayouts() {
    List<VoiceLayout> layouts = new ArrayList<>();
    for (int count = 1; count <= 2; count++) {
      VoiceLayout layout = new VoiceLayout();
      layout.id = String.valueOf(count);
      for (int i = 0; i < count; i++) {
        VoiceLayout.Region region = new VoiceLayout.Region();
        region.id = String.valueOf(i + 1);
        region.left_num = i;
        region.left_den = count;
        region.width_den = count;
        layout.region.add(region);
      }
      layouts.add(layout);
    }
    return layouts;
  }

  /** An access token for a user with an open login on the messaging server, or null. */
  public static synchronized String authAccessToken(String server, String uid, String authSid) {
    if (uid == null || !AdapterEngine.isAuthorized(uid, authSid)) return null;
    String token = "at" + IDS.incrementAndGet();
    ACCESS.put(token, uid);
    return token;
  }

  public static synchronized MtResult createRoom(String accessToken, String name) {
    String uid = ACCESS.get(accessToken);
    if (uid == null) return MtResult.fail("401", "invalid access token");
    Room room = new Room(String.valueOf(IDS.incrementAndGet()), name, uid);
    ROOMS.put(room.id, room);
    AdapterEngine.createGroup(room.groupId, room.groupCid, uid);
    return MtResult.ok(put(new JSONObject(), "roomId", room.id));
  }

  public static synchronized MtResult joinRoom(String accessToken, String roomId, boolean forceJoin) {
    String uid = ACCESS.get(accessToken);
    if (uid == null) return MtResult.fail("401", "invalid access token");
    Room room = ROOMS.get(roomId);
    if (room == null) return MtResult.fail("1404", "room not exist");
    if (room.serviceStopped) return MtResult.fail("1105", "service stopped");
    if (!room.joined.add(uid) && !forceJoin) return MtResult.fail("1303", "repeat join");
    JSONObject user = put(put(put(new JSONObject(), "uid", uid), "cid", AdapterEngine.cidOf(uid)), "name", AdapterEngine.nameOf(uid));
    JSONObject participantInfo = put(put(put(new JSONObject(),
        "user", Base64.encodeToString(user.toString().getBytes(), Base64.NO_WRAP)),
        "ptid", "pt" + uid), "platform", "Android");
    JSONObject data = info(room);
    put(data, "roomToken", ConferenceServer.issueToken(roomId, participantInfo));
    put(data, "sessionToken", "st" + IDS.incrementAndGet());
    return MtResult.ok(data);
  }

  /** The meeting service of the room's account is stopped (or resumed): joins are refused. */
  public static synchronized void setServiceStopped(String roomId, boolean stopped) {
    Room room = ROOMS.get(roomId);
    if (room != null) room.serviceStopped = stopped;
  }

  public static synchronized MtResult roomInfo(String accessToken, String roomId) {
    Room room = room(accessToken, roomId);
    return room == null ? MtResult.fail("1404", "room not exist") : MtResult.ok(info(room));
  }

  private static Room room(String accessToken, String roomId) {
    return ACCESS.containsKey(accessToken) ? ROOMS.get(roomId) : null;
  }

  private static JSONObject info(Room room) {
    JSONObject data = new JSONObject();
    put(data, "roomId", room.id);
    put(data, "name", room.name);
    put(data, "topic", room.name);
    put(data, "groupId", room.groupId);
    put(data, "groupCid", room.groupCid);
    put(data, "compere", room.hostUid);
    put(data, "hostUid", room.hostUid);
    put(data, "initiator", room.creatorUid);
    put(data, "createdTime", room.createdTime);
    put(data, "recordId", room.recordId);
    put(data, "pollingInterval", room.pollingInterval);
    put(data, "layoutId", room.layoutId);
    put(data, "allAudioActive", !room.voiceActive.containsValue(false));
    return data;
  }

  /** Only the room's creator or host may close it; its media closes with it. */
  public static synchronized MtResult deleteRoom(String accessToken, String roomId) {
    String uid = ACCESS.get(accessToken);
    Room room = room(accessToken, roomId);
    if (room == null) return MtResult.fail("1404", "room not exist");
    if (!uid.equals(room.creatorUid) && !uid.equals(room.hostUid)) return MtResult.fail("40007", "Permission denied");
    ROOMS.remove(roomId);
    ConferenceServer.destroyRoom(roomId);
    return MtResult.ok(new JSONObject());
  }

  public static MtResult setStreamStatus(String accessToken, String roomId, String streamId, boolean audio, boolean enable) {
    synchronized (MtSdk.class) {
      if (room(accessToken, roomId) == null) return MtResult.fail("1404", "room not exist");
    }
    MediaConstraints.TrackKind kind = audio ? MediaConstraints.TrackKind.AUDIO : MediaConstraints.TrackKind.VIDEO;
    return ConferenceServer.setStreamStatus(roomId, streamId, kind, enable)
        ? MtResult.ok(new JSONObject()) : MtResult.fail("40003", "not found surefire stream");
  }

  public static MtResult startRecording(String accessToken, String roomId, String videoStreamId, String audioStreamId) {
    List<String> streams = ConferenceServer.streamIds(roomId);
    synchronized (MtSdk.class) {
      Room room = room(accessToken, roomId);
      if (room == null) return MtResult.fail("1404", "room not exist");
      if (!streams.contains(videoStreamId) || !streams.contains(audioStreamId)) return MtResult.fail("40003", "not found surefire stream");
      room.recordId = "rec" + IDS.incrementAndGet();
      return MtResult.ok(put(new JSONObject(), "recordId", room.recordId));
    }
  }

  public static synchronized MtResult stopRecording(String accessToken, String roomId) {
    Room room = room(accessToken, roomId);
    if (room == null) return MtResult.fail("1404", "room not exist");
    if (room.recordId.isEmpty()) return MtResult.fail("1501", "not recording");
    room.recordId = "";
    return MtResult.ok(new JSONObject());
  }

  public static synchronized List<VoiceLayout> layouts(String accessToken, String roomId) {
    Room room = room(accessToken, roomId);
    return room == null ? new ArrayList<>() : new ArrayList<>(room.layouts);
  }

  public static synchronized MtResult changeLayout(String accessToken, String roomId, String layoutId) {
    Room room = room(accessToken, roomId);
    if (room == null) return MtResult.fail("1404", "room not exist");
    for (VoiceLayout layout : room.layouts) {
      if (layout.id.equals(layoutId)) {
        room.layoutId = layoutId;
        return MtResult.ok(new JSONObject());
      }
    }
    return MtResult.fail("10001", "no layout " + layoutId);
  }

  public static synchronized MtResult setPollingInterval(String accessToken, String roomId, int seconds) {
    Room room = room(accessToken, roomId);
    if (room == null) return MtResult.fail("1404", "room not exist");
    room.pollingInterval = seconds;
    return MtResult.ok(new JSONObject());
  }

  public static synchronized MtResult setVoiceActive(String accessToken, String roomId, boolean active) {
    Room room = room(accessToken, roomId);
    if (room == null) return MtResult.fail("1404", "room not exist");
    room.voiceActive.put(ACCESS.get(accessToken), active);
    return MtResult.ok(new JSONObject());
  }

  /** Only the host may put a participant out of the room's media. */
  public static MtResult kickOut(String accessToken, String roomId, String participantId) {
    synchronized (MtSdk.class) {
      Room room = room(accessToken, roomId);
      if (room == null) return MtResult.fail("1404", "room not exist");
      if (!ACCESS.get(accessToken).equals(room.hostUid)) return MtResult.fail("40007", "Permission denied");
    }
    return ConferenceServer.kickOut(roomId, participantId)
        ? MtResult.ok(new JSONObject()) : MtResult.fail("10001", "no participant " + participantId);
  }

  public static synchronized MtResult refreshSession(String sessionToken) {
    if (sessionToken == null || !sessionToken.startsWith("st")) return MtResult.fail("401", "invalid session token");
    return MtResult.ok(put(new JSONObject(), "sessionToken", "st" + IDS.incrementAndGet()));
  }

  public static synchronized DocShareInfoRes shareDocInfo(String accessToken, String roomId) {
    DocShareInfoRes info = new DocShareInfoRes();
    if (room(accessToken, roomId) != null) info.roomId = roomId;
    return info;
  }

  private static JSONObject put(JSONObject json, String key, Object value) {
    try {
      return json.put(key, value);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
