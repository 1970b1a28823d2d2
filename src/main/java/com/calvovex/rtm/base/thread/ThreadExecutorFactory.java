/*
 * Creates one ThreadExecutor named CacheExecutor on first request; double-checked locking on the
 * volatile field gives concurrent callers the same instance.
 */
package com.calvovex.rtm.base.thread;

/**
 * 进程内共用的线程池
 */
public class ThreadExecutorFactory {
    private static volatile ThreadExecutor cacheExecutor;

    public static ThreadExecutor getCacheExecutor() {
        if (cacheExecutor == null) {
            synchronized (ThreadExecutorFactory.class) {
                if (cacheExecutor == null) {
                    cacheExecutor = new ThreadExecutor("CacheExecutor", 0);
                }
            }
        }
        return cacheExecutor;
    }
}
