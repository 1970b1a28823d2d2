/*
 * Read-only carrier of a gift event's type and gift id: it has getters and no setters.
 */
package com.gensee.cloudsdk.entity;

/**
 * 礼物事件，type 为 gift_change 时只带 giftId
 */
public class GSGiftInfo {
    private String type;
    private String giftId;

    public String getType() {
        return type;
    }

    public String getGiftId() {
        return giftId;
    }
}
