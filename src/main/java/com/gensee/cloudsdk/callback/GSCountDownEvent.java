/*
 * Listener that receives each countdown update as a CountdownInfo object.
 */
package com.gensee.cloudsdk.callback;

import com.gensee.cloudsdk.http.bean.countdown.CountdownInfo;

public interface GSCountDownEvent {

    /**
     * 倒计时
     * @param countdownInfo info
     */
    void onCountdown(CountdownInfo countdownInfo);
}
