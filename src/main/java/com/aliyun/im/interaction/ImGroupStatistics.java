/*
 * Holds a group's counters: pv and online count as ints, and a map of message counts keyed by
 * string. getMsgAmount returns the stored map itself.
 */
package com.aliyun.im.interaction;

import java.util.HashMap;

/**
 * A group's counters: page views, members online and messages sent by type.
 */
public class ImGroupStatistics {
    private final int pv;
    private final int onlineCount;
    /**
     * The counts are boxed Long values, so a key that is absent gives null from get rather than 0.
     */
    private final HashMap<String, Long> msgAmount;

    public ImGroupStatistics(int pv, int onlineCount, HashMap<String, Long> msgAmount) {
        this.pv = pv;
        this.onlineCount = onlineCount;
        this.msgAmount = msgAmount;
    }

    public int getPv() {
        return pv;
    }

    public int getOnlineCount() {
        return onlineCount;
    }

    public HashMap<String, Long> getMsgAmount() {
        return msgAmount;
    }

    @Override
    public String toString() {
        return "ImGroupStatistics{pv=" + pv + ", onlineCount=" + onlineCount + ", msgAmount=" + msgAmount + "}";
    }
}
