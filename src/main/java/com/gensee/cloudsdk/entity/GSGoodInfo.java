/*
 * Read-only carrier of a product event's type string, with no setter.
 */
package com.gensee.cloudsdk.entity;

/**
 * 商品事件
 */
public class GSGoodInfo {
    private String type;

    public String getType() {
        return type;
    }
}
