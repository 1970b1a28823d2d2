/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK).
 * One client's view of the room it joined, kept current as the room changes. */
package com.calvovex.owt.conference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConferenceInfo {
  final String id;
  private final List<Participant> participants = Collections.synchronizedList(new ArrayList<>());
  private final List<RemoteStream> remoteStreams = Collections.synchronizedList(new ArrayList<>());

  ConferenceInfo(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  public List<Participant> getParticipants() {
    return participants;
  }

  public List<RemoteStream> getRemoteStreams() {
    return remoteStreams;
  }
}
