/*
 * Listener for roll-call start, end and other roll-call events, each passing a GSRollCall.
 */
package com.gensee.cloudsdk.callback;

import com.gensee.cloudsdk.entity.GSRollCall;

/**
 * 签到
 */

public interface GSRollCallEvent {

    void onRollCallStart(GSRollCall gsRollCall);
    void onRollCallEnd(GSRollCall gsRollCall);
    void onRollCallEvent(GSRollCall gsRollCall);
}
