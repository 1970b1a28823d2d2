/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK).
 * Another participant's stream as one client sees it; it shows the publisher's frames once the
 * client subscribes. */
package com.calvovex.owt.conference;

import com.calvovex.owt.base.Stream;

import org.json.JSONObject;
import org.webrtc.VideoFrame;

public class RemoteStream extends Stream {
  public final StreamSourceInfo streamSourceInfo;
  private final transient ConferenceServer.Published published;

  RemoteStream(ConferenceServer.Published published) {
    this.id = published.id;
    this.published = published;
    this.streamSourceInfo = new StreamSourceInfo(published.source);
  }

  public JSONObject getStreamSourceInfoJsonFormat() {
    return published.sourceInfoJson();
  }

  void deliver(VideoFrame frame) {
    render(frame);
  }
}
