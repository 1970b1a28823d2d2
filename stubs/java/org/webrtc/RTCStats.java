/* Stand-in for WebRTC's RTCStats (org.webrtc, a native library): one entry of a stats report. */
package org.webrtc;

import java.util.Map;

public class RTCStats {
  private final Map<String, Object> members;

  public RTCStats(Map<String, Object> members) {
    this.members = members;
  }

  public Map<String, Object> getMembers() {
    return members;
  }
}
