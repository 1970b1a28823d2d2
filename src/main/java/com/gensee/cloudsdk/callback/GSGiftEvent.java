package com.gensee.cloudsdk.callback;

import com.gensee.cloudsdk.entity.GSGiftInfo;

public interface GSGiftEvent {

    /**
     * The count arrives as a String, so parse it before doing arithmetic with it.
     */
    void onGiftChange(String count);

    void onGift(GSGiftInfo gift);
}
