/*
 * Wraps a list of GoodBean; the getter returns the stored list, or null if it was never set.
 */
package com.gensee.cloudsdk.http.bean.good;

import java.util.List;

public class GoodData {
    private List<GoodBean> goodList;

    public List<GoodBean> getGoodList() {
        return goodList;
    }
}
