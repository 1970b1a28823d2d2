/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK). */
package com.calvovex.owt.conference;

import com.calvovex.owt.base.ActionCallback;
import com.calvovex.owt.base.MediaConstraints;

import org.webrtc.RTCStatsReport;

public class Publication {
  private final ConferenceServer.Published published;

  Publication(ConferenceServer.Published published) {
    this.published = published;
  }

  public String id() {
    return published.id;
  }

  public void stop() {
    ConferenceServer.unpublish(published);
  }

  public void mute(MediaConstraints.TrackKind kind, ActionCallback<Void> callback) {
    ConferenceServer.setActive(published, kind, false, published.owner.participantId, callback);
  }

  public void unmute(MediaConstraints.TrackKind kind, ActionCallback<Void> callback) {
    ConferenceServer.setActive(published, kind, true, published.owner.participantId, callback);
  }

  public void getStats(ActionCallback<RTCStatsReport> callback) {
    ConferenceServer.publicationStats(published, callback);
  }

  /** The audio level (0-100) of what this publication sends. */
  public void getStats1(ActionCallback<Integer> callback) {
    ConferenceServer.audioLevel(published, callback);
  }
}
