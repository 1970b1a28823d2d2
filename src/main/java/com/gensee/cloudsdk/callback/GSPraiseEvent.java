package com.gensee.cloudsdk.callback;

/**
 * Show the reported count directly rather than adding it to a running total.
 */
public interface GSPraiseEvent {

    /**
     * 更新当前点赞数量
     * @param count 当前直播点赞数量
     */
    void onPraise(int count);
}
