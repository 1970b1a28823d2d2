/*
 * Adds a priority to a Runnable that is fixed at construction.
 */
package com.calvovex.rtm.base.thread;

/**
 * 带线程优先级的任务
 */
public abstract class ThreadRunnable implements Runnable {
    private final int priority;

    public ThreadRunnable(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
