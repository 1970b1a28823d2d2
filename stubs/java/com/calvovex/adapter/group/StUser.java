/* Stand-in for the native messaging engine under the RTM client (com.calvovex.adapter, a closed SDK).
 * A group member and the settings the group keeps for it. */
package com.calvovex.adapter.group;

public class StUser {
  public String uid;
  public String cid;
  public String name;
  public int type;
  public int sort;
  public int speak;
  public int note;
  public int video;
  public int audio;
  public int share;
  public int avctl;

  public StUser copy() {
    StUser copy = new StUser();
    copy.uid = uid;
    copy.cid = cid;
    copy.name = name;
    copy.type = type;
    copy.sort = sort;
    copy.speak = speak;
    copy.note = note;
    copy.video = video;
    copy.audio = audio;
    copy.share = share;
    copy.avctl = avctl;
    return copy;
  }
}
