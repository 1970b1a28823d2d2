/*
 * Keeps a lazily created single-thread executor, so tasks passed to execute run one at a time in
 * submission order, plus a separate, replaceable two-thread pool from getExecutorService.
 */
package com.gensee.cloudsdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

    private ExecutorService pool;
    public static ThreadPool threadPool;

    public static synchronized ThreadPool getInstance() {
        if (threadPool == null) {
            threadPool = new ThreadPool();
        }
        return threadPool;
    }

    public ThreadPool() {
        pool = Executors.newSingleThreadExecutor();
    }

    public void execute(Runnable runnable) {
        if (null != pool) {
            // An exception thrown by a task is kept in the discarded Future, so it goes unreported
            // and the worker thread carries on.
            pool.submit(runnable);
        }
    }

    public void shutDown() {
        if (pool != null) {
            pool.shutdown();
            pool = null;
        }
        // The next getInstance builds a fresh pool; shutdown lets already queued tasks finish.
        threadPool = null;
    }

    private static ExecutorService fixExecutorService;

    public static void setExecutorService(ExecutorService executorService) {
        fixExecutorService = executorService;
    }

    public static synchronized ExecutorService getExecutorService() {
        if (null == fixExecutorService) {
            fixExecutorService = Executors.newFixedThreadPool(2);
        }
        return fixExecutorService;
    }
}
