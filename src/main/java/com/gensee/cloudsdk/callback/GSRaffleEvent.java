package com.gensee.cloudsdk.callback;

import com.gensee.cloudsdk.entity.raffle.GSRaffle;

/**
 * Start carries only the raffle id, and the full details arrive in the GSRaffle passed at end.
 */
public interface GSRaffleEvent {

    /**
     * 抽奖开始
     * @param raffleId 抽奖ID
     */
    void raffleStart(String raffleId);

    /**
     * 抽奖结束
     * @param raffle 抽奖详情
     */
    void raffleEnd(GSRaffle raffle);
}
