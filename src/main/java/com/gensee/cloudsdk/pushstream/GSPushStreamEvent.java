package com.gensee.cloudsdk.pushstream;

/**
 * 推流事件
 */
public interface GSPushStreamEvent {

    /**
     * 推流信息变化，需重新获取推流列表
     */
    void onPushStreamChange();

    /**
     * 推流结束（失败）
     *
     * @param id 推流 id
     */
    void onPushStreamFailure(String id);
}
