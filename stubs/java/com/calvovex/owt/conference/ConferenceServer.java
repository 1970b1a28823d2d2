/*
 * Stand-in for the conference server behind the customised OWT client (com.calvovex.owt, a closed
 * SDK): keeps the rooms of every client in this process in memory (participants, published
 * streams, subscriptions) and calls each client's observers as the server's signalling would, in
 * order, on one signalling thread. The meeting service (com.meet.adapter.mtsdk) issues the join
 * tokens and closes rooms through it.
 */
package com.calvovex.owt.conference;

import android.util.Base64;

import com.calvovex.owt.base.ActionCallback;
import com.calvovex.owt.base.LocalStream;
import com.calvovex.owt.base.MediaConstraints;
import com.calvovex.owt.base.OwtError;
import com.calvovex.owt.base.Stream;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.VideoFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConferenceServer {
  private static final ExecutorService SIGNALLING = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "owt-signalling");
    thread.setDaemon(true);
    return thread;
  });
  private static final Map<String, Grant> TOKENS = new HashMap<>();
  private static final Map<String, Room> ROOMS = new HashMap<>();
  private static final AtomicInteger IDS = new AtomicInteger();

  private ConferenceServer() {}

  private static final class Grant {
    final String roomId;
    final JSONObject participantInfo;

    Grant(String roomId, JSONObject participantInfo) {
      this.roomId = roomId;
      this.participantInfo = participantInfo;
    }
  }

  private static final class Room {
    final String id;
    final Map<ConferenceClient, Member> members = new LinkedHashMap<>();
    final Map<String, Published> streams = new LinkedHashMap<>();

    Room(String id) {
      this.id = id;
    }
  }

  static final class Member {
    final String participantId;
    final JSONObject info;
    final ConferenceClient client;
    final ConferenceInfo view;
    final Room room;

    Member(String participantId, JSONObject info, ConferenceClient client, Room room) {
      this.participantId = participantId;
      this.info = info;
      this.client = client;
      this.room = room;
      this.view = new ConferenceInfo(room.id);
    }

    Participant participant() {
      return new Participant(participantId, info);
    }
  }

  static final class Published {
    final String id;
    final Member owner;
    final LocalStream stream;
    final Stream.StreamSourceInfo.VideoSourceInfo source;
    final Map<ConferenceClient, RemoteStream> views = new HashMap<>();
    final List<Subscription> subscriptions = new ArrayList<>();
    boolean audioActive;
    boolean videoActive;
    long framesSent;
    int audioLevel;
    int lastWidth;
    int lastHeight;
    boolean ended;

    Published(String id, Member owner, LocalStream stream) {
      this.id = id;
      this.owner = owner;
      this.stream = stream;
      this.source = stream.videoSource();
      audioActive = stream.hasAudio();
      videoActive = stream.hasVideo();
    }

    RemoteStream viewFor(ConferenceClient client) {
      return views.computeIfAbsent(client, c -> new RemoteStream(this));
    }

    /** The stream's source info as the server describes it to subscribers. */
    synchronized JSONObject sourceInfoJson() {
      try {
        JSONObject user = decodeUser(owner.info);
        JSONObject media = new JSONObject();
        if (stream.hasAudio()) media.put("audio", new JSONObject().put("status", audioActive ? "active" : "inactive"));
        if (stream.hasVideo()) media.put("video", new JSONObject().put("status", videoActive ? "active" : "inactive"));
        boolean screen = source == Stream.StreamSourceInfo.VideoSourceInfo.SCREEN_CAST;
        JSONObject json = new JSONObject()
            .put("type", "forward")
            .put("info", new JSONObject().put("type", screen ? "screen" : "camera").put("user", user))
            .put("media", media);
        if (screen) {
          json.put("shareInfo", new JSONObject().put("user", user).put("platform", owner.info.optString("platform")));
        }
        return json;
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }

    /** A sent chunk of 16-bit samples sets the level (0-100) the publication reports. */
    synchronized void onAudio(byte[] samples) {
      double sum = 0;
      for (int i = 0; i + 1 < samples.length; i += 2) {
        double sample = (short) ((samples[i] & 0xff) | (samples[i + 1] << 8));
        sum += sample * sample;
      }
      audioLevel = ended || !audioActive ? 0 : (int) Math.round(100 * Math.sqrt(sum / (samples.length / 2)) / 32768);
    }

    void onFrame(VideoFrame frame) {
      List<Subscription> receivers;
      synchronized (this) {
        if (ended || !videoActive) return;
        framesSent++;
        lastWidth = frame.getRotatedWidth();
        lastHeight = frame.getRotatedHeight();
        receivers = new ArrayList<>(subscriptions);
      }
      for (Subscription subscription : receivers) {
        synchronized (subscription) {
          subscription.framesReceived++;
        }
        subscription.view.deliver(frame);
      }
    }
  }

  private static JSONObject decodeUser(JSONObject participantInfo) {
    try {
      return new JSONObject(new String(Base64.decode(participantInfo.optString("user"), Base64.NO_WRAP)));
    } catch (RuntimeException | JSONException e) {
      return new JSONObject();
    }
  }

  /** A token that lets one participant with this info join the room. */
  public static synchronized String issueToken(String roomId, JSONObject participantInfo) {
    String token = Base64.encodeToString(("{\"room\":\"" + roomId + "\",\"tokenId\":" + IDS.incrementAndGet() + "}").getBytes(), Base64.NO_WRAP);
    TOKENS.put(token, new Grant(roomId, participantInfo));
    return token;
  }

  private static synchronized Grant grant(String token) {
    return TOKENS.get(token);
  }

  /** Closes the room: every member hears that it is destroyed and is dropped. */
  public static void destroyRoom(String roomId) {
    SIGNALLING.execute(() -> {
      Room room = ROOMS.remove(roomId);
      if (room == null) return;
      synchronized (ConferenceServer.class) {
        TOKENS.values().removeIf(grant -> grant.roomId.equals(roomId));
      }
      for (Published published : room.streams.values()) end(published);
      for (Member member : room.members.values()) {
        member.client.left();
        for (ConferenceClient.ConferenceClientObserver observer : member.client.observers()) {
          observer.onRoomStatusChanged(json("status", "destroy"));
        }
      }
      room.streams.clear();
      room.members.clear();
    });
  }

  /** The room's operator turns a stream's audio or video on or off; every member hears of it. */
  public static boolean setStreamStatus(String roomId, String streamId, MediaConstraints.TrackKind kind, boolean active) {
    try {
      return SIGNALLING.submit(() -> {
        Room room = ROOMS.get(roomId);
        Published published = room == null ? null : room.streams.get(streamId);
        if (published == null) return false;
        update(published, kind, active, "server");
        return true;
      }).get();
    } catch (InterruptedException | ExecutionException e) {
      return false;
    }
  }

  /** The ids of the streams published in the room. */
  public static List<String> streamIds(String roomId) {
    try {
      return SIGNALLING.submit(() -> {
        Room room = ROOMS.get(roomId);
        return room == null ? new ArrayList<String>() : new ArrayList<>(room.streams.keySet());
      }).get();
    } catch (InterruptedException | ExecutionException e) {
      return new ArrayList<>();
    }
  }

  /** Puts a participant out of the room: it is told it was dropped, the others that it left. */
  public static boolean kickOut(String roomId, String participantId) {
    try {
      ConferenceClient kicked = SIGNALLING.submit(() -> {
        Room room = ROOMS.get(roomId);
        if (room == null) return null;
        for (Member member : room.members.values()) {
          if (member.participantId.equals(participantId)) return member.client;
        }
        return null;
      }).get();
      if (kicked == null) return false;
      leave(kicked);
      SIGNALLING.execute(() -> {
        for (ConferenceClient.ConferenceClientObserver observer : kicked.observers()) {
          observer.onServerDisconnected(json("origin", roomId + "." + participantId));
        }
      });
      return true;
    } catch (InterruptedException | ExecutionException e) {
      return false;
    }
  }

  static void join(ConferenceClient client, String token, ActionCallback<ConferenceInfo> callback) {
    SIGNALLING.execute(() -> {
      Grant grant = grant(token);
      if (grant == null) {
        callback.onFailure(new OwtError(1101, "Invalid token"));
        return;
      }
      if (client.member != null) {
        callback.onFailure(new OwtError(1102, "Participant has joined"));
        return;
      }
      Room room = ROOMS.computeIfAbsent(grant.roomId, Room::new);
      Member me = new Member("participant-" + IDS.incrementAndGet(), grant.participantInfo, client, room);
      for (Member other : room.members.values()) me.view.getParticipants().add(other.participant());
      me.view.getParticipants().add(me.participant());
      for (Published published : room.streams.values()) me.view.getRemoteStreams().add(published.viewFor(client));
      for (Member other : room.members.values()) {
        Participant joined = me.participant();
        other.view.getParticipants().add(joined);
        for (ConferenceClient.ConferenceClientObserver observer : other.client.observers()) observer.onParticipantJoined(joined);
      }
      room.members.put(client, me);
      client.joined(me);
      callback.onSuccess(me.view);
    });
  }

  static void leave(ConferenceClient client) {
    SIGNALLING.execute(() -> {
      Member me = client.member;
      if (me == null) return;
      Room room = me.room;
      for (Published published : new ArrayList<>(room.streams.values())) {
        if (published.owner == me) removeStream(room, published);
      }
      for (Published published : room.streams.values()) {
        synchronized (published) {
          published.subscriptions.removeIf(subscription -> subscription.client == client);
        }
        published.views.remove(client);
      }
      room.members.remove(client);
      client.left();
      for (Member other : room.members.values()) {
        Participant left = remove(other.view.getParticipants(), me.participantId);
        if (left == null) continue;
        for (ConferenceClient.ConferenceClientObserver observer : other.client.observers()) observer.onParticipantLeave(left);
      }
    });
  }

  private static Participant remove(List<Participant> participants, String id) {
    synchronized (participants) {
      for (Participant participant : participants) {
        if (participant.id.equals(id)) {
          participants.remove(participant);
          return participant;
        }
      }
    }
    return null;
  }

  static void publish(ConferenceClient client, LocalStream stream, ActionCallback<Publication> callback) {
    SIGNALLING.execute(() -> {
      Member me = client.member;
      if (me == null) {
        callback.onFailure(new OwtError(1201, "Participant has NOT joined"));
        return;
      }
      Published published = new Published("stream-" + IDS.incrementAndGet(), me, stream);
      me.room.streams.put(published.id, published);
      stream.setReceiver(published::onFrame);
      stream.setAudioReceiver(published::onAudio);
      for (Member other : me.room.members.values()) {
        if (other == me) continue;
        RemoteStream view = published.viewFor(other.client);
        other.view.getRemoteStreams().add(view);
        for (ConferenceClient.ConferenceClientObserver observer : other.client.observers()) observer.onStreamAdded(view);
      }
      callback.onSuccess(new Publication(published));
    });
  }

  static void unpublish(Published published) {
    SIGNALLING.execute(() -> {
      Room room = published.owner.room;
      if (room.streams.get(published.id) == published) removeStream(room, published);
    });
  }

  private static void removeStream(Room room, Published published) {
    room.streams.remove(published.id);
    end(published);
    for (Member other : room.members.values()) {
      RemoteStream view = published.views.remove(other.client);
      if (view == null) continue;
      other.view.getRemoteStreams().remove(view);
      for (ConferenceClient.ConferenceClientObserver observer : other.client.observers()) observer.onStreamEnded(view);
    }
  }

  private static void end(Published published) {
    published.stream.setReceiver(null);
    published.stream.setAudioReceiver(null);
    synchronized (published) {
      published.ended = true;
      for (Subscription subscription : published.subscriptions) subscription.stopped = true;
      published.subscriptions.clear();
    }
  }

  static void setActive(Published published, MediaConstraints.TrackKind kind, boolean active, String origin, ActionCallback<Void> callback) {
    SIGNALLING.execute(() -> {
      if (published.ended) {
        callback.onFailure(new OwtError(1301, "Publication is not active"));
        return;
      }
      boolean hasTrack = kind == MediaConstraints.TrackKind.AUDIO ? published.stream.hasAudio() : published.stream.hasVideo();
      if (!hasTrack) {
        callback.onFailure(new OwtError(1302, "No " + kind.name().toLowerCase() + " track"));
        return;
      }
      update(published, kind, active, origin);
      callback.onSuccess(null);
    });
  }

  private static void update(Published published, MediaConstraints.TrackKind kind, boolean active, String origin) {
    synchronized (published) {
      if (kind == MediaConstraints.TrackKind.AUDIO) published.audioActive = active;
      else published.videoActive = active;
    }
    JSONObject update = json("field", kind == MediaConstraints.TrackKind.AUDIO ? "audio.status" : "video.status");
    try {
      update.put("value", active ? "active" : "inactive");
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    for (Member member : published.owner.room.members.values()) {
      for (ConferenceClient.ConferenceClientObserver observer : member.client.observers()) {
        observer.onStreamUpdate(published.id, update, origin);
      }
    }
  }

  static void subscribe(ConferenceClient client, RemoteStream remoteStream, SubscribeOptions options, ActionCallback<Subscription> callback) {
    SIGNALLING.execute(() -> {
      Member me = client.member;
      if (me == null) {
        callback.onFailure(new OwtError(1201, "Participant has NOT joined"));
        return;
      }
      Published published = remoteStream == null ? null : me.room.streams.get(remoteStream.id());
      if (published == null) {
        callback.onFailure(new OwtError(1401, "Stream not found"));
        return;
      }
      int width = options != null && options.videoOption != null ? options.videoOption.resolutionWidth : 0;
      int height = options != null && options.videoOption != null ? options.videoOption.resolutionHeight : 0;
      Subscription subscription = new Subscription("subscription-" + IDS.incrementAndGet(), published, client, published.viewFor(client), width, height);
      synchronized (published) {
        published.subscriptions.add(subscription);
      }
      callback.onSuccess(subscription);
    });
  }

  static void unsubscribe(Subscription subscription) {
    SIGNALLING.execute(() -> {
      subscription.stopped = true;
      synchronized (subscription.published) {
        subscription.published.subscriptions.remove(subscription);
      }
    });
  }

  static void updateSubscription(Subscription subscription, Subscription.VideoUpdateOptions options, ActionCallback<Void> callback) {
    SIGNALLING.execute(() -> {
      if (subscription.stopped) {
        callback.onFailure(new OwtError(1402, "Subscription is not active"));
        return;
      }
      subscription.width = options.resolutionWidth;
      subscription.height = options.resolutionHeight;
      callback.onSuccess(null);
    });
  }

  static void publicationStats(Published published, ActionCallback<RTCStatsReport> callback) {
    SIGNALLING.execute(() -> {
      if (published.ended) {
        callback.onFailure(new OwtError(1301, "Publication is not active"));
        return;
      }
      Map<String, Object> video = new HashMap<>();
      synchronized (published) {
        video.put("kind", "video");
        video.put("framesSent", published.framesSent);
        video.put("frameWidth", published.lastWidth);
        video.put("frameHeight", published.lastHeight);
        video.put("active", published.videoActive);
      }
      Map<String, Object> source = new HashMap<>();
      source.put("frames", published.stream.framesCaptured());
      callback.onSuccess(report("outbound-rtp", published.id, video, "media-source", source));
    });
  }

  static void subscriptionStats(Subscription subscription, ActionCallback<RTCStatsReport> callback) {
    SIGNALLING.execute(() -> {
      if (subscription.stopped) {
        callback.onFailure(new OwtError(1402, "Subscription is not active"));
        return;
      }
      Map<String, Object> video = new HashMap<>();
      synchronized (subscription) {
        video.put("kind", "video");
        video.put("framesReceived", subscription.framesReceived);
        // These give the resolution asked for at subscribe or update, not the size of the frames
        // actually delivered. In WebRTC's inbound-rtp stats, frameWidth and frameHeight are the
        // size of the last decoded frame.
        video.put("frameWidth", subscription.width);
        video.put("frameHeight", subscription.height);
      }
      callback.onSuccess(report("inbound-rtp", subscription.id, video, null, null));
    });
  }

  /** No microphone samples reach this engine, so an unmuted audio track sends silence. */
  static void audioLevel(Published published, ActionCallback<Integer> callback) {
    SIGNALLING.execute(() -> {
      if (published.ended || !published.stream.hasAudio()) {
        callback.onFailure(new OwtError(1302, "No audio track"));
        return;
      }
      int level;
      synchronized (published) {
        level = published.audioLevel;
      }
      callback.onSuccess(level);
    });
  }

  private static RTCStatsReport report(String type, String id, Map<String, Object> members, String otherType, Map<String, Object> other) {
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    stats.put(type + "-" + id, new RTCStats(type, members));
    if (otherType != null) stats.put(otherType + "-" + id, new RTCStats(otherType, other));
    return new RTCStatsReport(stats);
  }

  private static JSONObject json(String key, String value) {
    try {
      return new JSONObject().put(key, value);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
