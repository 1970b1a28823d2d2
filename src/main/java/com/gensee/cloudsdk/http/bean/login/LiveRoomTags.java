/*
 * Read-only tag with an integer type and text content; LiveInnerCallback.onLiveTags receives a
 * list of these.
 */
package com.gensee.cloudsdk.http.bean.login;

/**
 * 直播间标签，type 1 为直播简介
 */
public class LiveRoomTags {
    private int type;
    private String content;

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
