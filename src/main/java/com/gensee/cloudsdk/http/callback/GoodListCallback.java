/*
 * Fixes BasicCallback's result type to a list of GoodBean, with no further methods.
 */
package com.gensee.cloudsdk.http.callback;

import com.gensee.cloudsdk.http.bean.good.GoodBean;

import java.util.List;

public interface GoodListCallback extends BasicCallback<List<GoodBean>> {
}
