/*
 * Holds an announcement's id, state, title and mode. Each field has a setter but no getter, so
 * this class gives no way to read them back.
 */
package com.gensee.cloudsdk.entity;

/**
 * 公告
 */
public class GSBrocadMsg {
    private String id;
    private int state;
    private String title;
    private int mode;

    public void setId(String id) {
        this.id = id;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
