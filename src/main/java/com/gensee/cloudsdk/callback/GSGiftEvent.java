package com.gensee.cloudsdk.callback;

import com.gensee.cloudsdk.entity.GSGiftInfo;

public interface GSGiftEvent {

    /**
     * The gift id arrives as a String.
     */
    void onGiftChange(String giftId);

    void onGift(GSGiftInfo gift);
}
