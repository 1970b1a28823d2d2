/*
 * Listener for goods updates: a bare change signal, and push or cancel-push with the item.
 */
package com.gensee.cloudsdk.callback;

import com.gensee.cloudsdk.entity.GSGoodInfo;

public interface GSGoodEvent {

    void onGoodChange();

    void onGoodPush(GSGoodInfo gsGoodInfo);

    void onGoodCancelPush(GSGoodInfo gsGoodInfo);
}
