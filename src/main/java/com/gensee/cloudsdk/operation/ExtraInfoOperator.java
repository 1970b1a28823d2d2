package com.gensee.cloudsdk.operation;

/**
 * 额外信息操作者
 */
public interface ExtraInfoOperator {
    /**
     * 重新尝试获取信息
     */
    public void retryGetInfo();
}
