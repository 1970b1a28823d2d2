/*
 * Read-only roll-call event that exposes a single integer state through its getter.
 */
package com.gensee.cloudsdk.entity;

/**
 * 签到：state 0 发起，1 截止
 */
public class GSRollCall {
    private int state;

    public int getState() {
        return state;
    }
}
