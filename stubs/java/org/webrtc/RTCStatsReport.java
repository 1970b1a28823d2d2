/* Stand-in for WebRTC's RTCStatsReport (org.webrtc, a native library). */
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final Map<String, RTCStats> stats;

  public RTCStatsReport(Map<String, RTCStats> stats) {
    this.stats = stats;
  }

  public Map<String, RTCStats> getStatsMap() {
    return stats;
  }
}
