/*
 * Wraps one ExecutorService whose threads are named and prioritized by the inner JJThreadFactory.
 * The package-private constructor chooses a fixed or cached pool, and the public submit and run
 * methods hand tasks to it, logging rather than rethrowing any exception the executor raises. The
 * package-private lifecycle methods forward shutdown and termination calls to the same executor.
 */
package com.calvovex.rtm.base.thread;

import android.util.Log;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadExecutor {
    private final String TAG = getClass().getSimpleName();
    private JJThreadFactory mThreadFactory = null;
    private ExecutorService mExecutor = null;

    /**
     * maxThreadNum 1 or 2 gives a fixed pool of that size; any other value, such as 0, -1 or 5,
     * gives a cached pool that grows on demand. A null name falls back to JJExecutorThread as the
     * thread prefix.
     */
    ThreadExecutor(String name, int maxThreadNum) {
        mThreadFactory = new JJThreadFactory(name == null ? "JJExecutorThread"
                : name);
        if (maxThreadNum > 0 && maxThreadNum < 3) {
            mExecutor = Executors.newFixedThreadPool(maxThreadNum,
                    mThreadFactory);
        } else {
            mExecutor = Executors.newCachedThreadPool(mThreadFactory);
        }
    }

    /**
     * The returned Future is dropped, so an exception thrown by task stays inside it; only
     * submission failures, such as rejection after shutdown, are logged.
     */
    public void submit(Runnable task) {
        try {
            mExecutor.submit(task);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * @return the mExecutor
     */
    public ExecutorService getmExecutor() {
        return mExecutor;
    }

    boolean isShutDown() {
        return mExecutor.isShutdown();
    }

    boolean isTermainated() {
        return mExecutor.isTerminated();
    }

    void shutdown() {
        mExecutor.shutdown();
    }

    /**
     * @return List<Runnable>
     */
    List<Runnable> shutdownNow() {
        return mExecutor.shutdownNow();
    }

    boolean awaitTermination(long timeout, TimeUnit unit)
            throws InterruptedException {
        return mExecutor.awaitTermination(timeout, unit);
    }

    /**
     * Returns null when submission fails, so callers must check before using the Future.
     */
    public Future<?> executeOnBackgroundThread(Runnable task) {
        Future<?> r = null;
        try {
            r = mExecutor.submit(task);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return r;
    }

    /**
     * Uses execute, so an exception from task reaches the worker thread's uncaught-exception
     * handler instead of a Future.
     */
    public void runOnBackgroundThread(Runnable task) {
        try {
            mExecutor.execute(task);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * value becomes the Future's result once task completes; null is returned if submission fails.
     */
    public <T> Future<T> executeOnBackgroundThread(Runnable task, T value) {
        Future<T> r = null;
        try {
            r = mExecutor.submit(task, value);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return r;
    }

    public <T> Future<T> executeOnBackgroundThread(Callable<T> task) {
        Future<T> r = null;
        try {
            r = mExecutor.submit(task);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return r;
    }

    public class JJThreadFactory implements ThreadFactory {
        /**
         * Counter kept per factory, so threads are named prefix[1], prefix[2] and so on in
         * creation order.
         */
        private final AtomicInteger mCount = new AtomicInteger(1);
        private String mPrefix = "JJExecutorThread";

        JJThreadFactory(String name) {
            mPrefix = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, mPrefix + "["
                    + mCount.getAndIncrement() + "]");
            // Tasks implementing ThreadRunnable choose their own thread priority; all others run
            // at normal priority.
            if (r instanceof ThreadRunnable) {
                int prioity = ((ThreadRunnable) r).getPriority();
                thread.setPriority(prioity);
            } else {
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            return thread;
        }
    }
}
