/*
 * Remote stream lifecycle from RTC: a stream added, a stream ended, and a subscription id once
 * subscribing succeeds.
 */
package com.gensee.cloudsdk.stream;

import com.calvovex.owt.conference.RemoteStream;
import com.calvovex.rtc.bean.RemoteStreamWrapper;

/**
 * 远端流的加入、结束与订阅成功，由 RTC 事件转给流管理
 */
public interface IRTCStreamEvent {

    void onStreamAdd(RemoteStreamWrapper remoteStreamWrapper);

    void onStreamEnded(RemoteStreamWrapper remoteStreamWrapper);

    void onSubscribeSuccess(RemoteStream remoteStream, String subscriptionId);
}
