/*
 * Listener for conference participants joining and leaving, and for changes to them reported as
 * GroupUserBaseInfo from the RTM library.
 */
package com.gensee.cloudsdk.callback;

import com.calvovex.owt.conference.Participant;
import com.calvovex.rtm.bean.GroupUserBaseInfo;

public interface GSUserEvent {
    void onParticipantJoined(Participant person);
    void onParticipantLeave(Participant person);
    void onParticipantChanged(GroupUserBaseInfo baseInfo);

}
