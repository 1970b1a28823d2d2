/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK). */
package com.calvovex.owt.conference;

import com.calvovex.owt.base.ActionCallback;

import org.webrtc.RTCStatsReport;

public class Subscription {
  public static class VideoUpdateOptions {
    public int resolutionWidth;
    public int resolutionHeight;
  }

  public final String id;
  final ConferenceServer.Published published;
  final ConferenceClient client;
  final RemoteStream view;
  int width;
  int height;
  long framesReceived;
  volatile boolean stopped;

  Subscription(String id, ConferenceServer.Published published, ConferenceClient client, RemoteStream view, int width, int height) {
    this.id = id;
    this.published = published;
    this.client = client;
    this.view = view;
    this.width = width;
    this.height = height;
  }

  public void stop() {
    ConferenceServer.unsubscribe(this);
  }

  public void applyOptions(VideoUpdateOptions options, ActionCallback<Void> callback) {
    ConferenceServer.updateSubscription(this, options, callback);
  }

  public void getStats(ActionCallback<RTCStatsReport> callback) {
    ConferenceServer.subscriptionStats(this, callback);
  }
}
