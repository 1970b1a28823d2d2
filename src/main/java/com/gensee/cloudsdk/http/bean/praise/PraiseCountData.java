/*
 * Read-only holder of a single integer praise count.
 */
package com.gensee.cloudsdk.http.bean.praise;

public class PraiseCountData {
    private int praiseCount;

    public int getPraiseCount() {
        return praiseCount;
    }
}
