/*
 * Fixes BasicCallback's result type to a list of GiftBean and declares nothing more.
 */
package com.gensee.cloudsdk.http.callback;

import com.gensee.cloudsdk.http.bean.gift.GiftBean;

import java.util.List;

public interface GiftListCallback extends BasicCallback<List<GiftBean>> {
}
