/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK).
 * A room member as one client sees it; the client fills in the user fields itself. */
package com.calvovex.owt.conference;

import com.calvovex.rtc.bean.StreamStatus;

import org.json.JSONObject;

public class Participant {
  public final String id;
  public final JSONObject participantInfo;
  public String cid;
  public String uid;
  public String name;
  public String ptid;
  public String platform;
  public String streamId;
  public int sort;
  public int audio;
  public int share;
  public int note;
  public int speak;
  public int type;
  public int video;
  public int avctl;
  public StreamStatus audioStatus;
  public StreamStatus videoStatus;

  public Participant(String id, JSONObject participantInfo) {
    this.id = id;
    this.participantInfo = participantInfo;
  }
}
