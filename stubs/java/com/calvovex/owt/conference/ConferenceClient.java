/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK).
 * A client joins one room through ConferenceServer and hears of the room's changes through its
 * observers. */
package com.calvovex.owt.conference;

import com.calvovex.owt.base.ActionCallback;
import com.calvovex.owt.base.LocalStream;
import com.calvovex.owt.base.PublishOptions;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConferenceClient {
  public interface ConferenceClientObserver {
    default void onStreamAdded(RemoteStream remoteStream) {}

    default void onStreamEnded(RemoteStream remoteStream) {}

    default void onStreamUpdate(String streamId, JSONObject updateInfo, String origin) {}

    default void onParticipantJoined(Participant participant) {}

    default void onParticipantLeave(Participant participant) {}

    default void onMessageReceived(String message, String from, String to) {}

    default void onServerDisconnected(Object... objects) {}

    default void onRoomStatusChanged(JSONObject status) {}

    default void onRoomReConnected(JSONObject conferenceInfo) {}

    default void onIceConnected(String key) {}

    default void onIceFailed(String key) {}

    default void onIceDisConnected(String key) {}

    default void onIceClosed(String key) {}

    default void onRecording(RecordingStatus status) {}

    default void onCsrcChanged(int[] data, boolean video) {}
  }

  private final List<ConferenceClientObserver> observers = new CopyOnWriteArrayList<>();
  volatile ConferenceServer.Member member;
  private volatile ConferenceInfo info;
  private volatile String videoMode = "";

  /**
   * This stub ignores the configuration, unlike the OWT client, which takes its peer-connection
   * settings from it, such as ICE servers.
   */
  public ConferenceClient(ConferenceClientConfiguration configuration) {}

  public void addObserver(ConferenceClientObserver observer) {
    if (!observers.contains(observer)) observers.add(observer);
  }

  public void removeObserver(ConferenceClientObserver observer) {
    observers.remove(observer);
  }

  List<ConferenceClientObserver> observers() {
    return observers;
  }

  public ConferenceInfo info() {
    return info;
  }

  public void join(String token, ActionCallback<ConferenceInfo> callback) {
    ConferenceServer.join(this, token, callback);
  }

  public void leave() {
    ConferenceServer.leave(this);
  }

  /** Drops this client's view of the room. */
  public void onRoomDisconnected() {
    info = null;
  }

  /**
   * The publish options are dropped here, unlike OWT, which applies their codec and bitrate
   * settings to the publication.
   */
  public void publish(LocalStream localStream, PublishOptions options, ActionCallback<Publication> callback) {
    ConferenceServer.publish(this, localStream, callback);
  }

  public void subscribe(RemoteStream remoteStream, SubscribeOptions options, ActionCallback<Subscription> callback) {
    ConferenceServer.subscribe(this, remoteStream, options, callback);
  }

  /** The field trial for how published video degrades. */
  public void setVideoMode(String fieldTrial) {
    videoMode = fieldTrial;
  }

  void joined(ConferenceServer.Member member) {
    this.member = member;
    info = member.view;
  }

  void left() {
    member = null;
  }
}
