/*
 * Builds cached thread pools with an adjustable cap. The builder collects the size, keep-alive,
 * rejection handling and an optional thread factory. build makes a ThreadPoolExecutor with no core
 * threads and a SynchronousQueue, so each task is handed straight to an idle or new thread. Once
 * the cap is reached, a further task goes to the rejection handler.
 */
package com.selrobex.common.util.concurrent;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Builders of thread pools beyond those of {@link java.util.concurrent.Executors}.
 */
public final class Executors2 {

    private Executors2() {
        throw new AssertionError();
    }

    /**
     * Returns a builder of a cached thread pool: threads are created as tasks arrive (no task is queued) up to the
     * maximum pool size (unbounded by default), and idle threads end after the keep-alive time (60s by default).
     */
    public static CachedThreadPoolBuilder cachedThreadPoolBuilder() {
        return new CachedThreadPoolBuilder();
    }

    public static final class CachedThreadPoolBuilder {

        private int mMaxPoolSize = Integer.MAX_VALUE;

        private long mKeepAlive = 60;

        private TimeUnit mKeepAliveUnit = TimeUnit.SECONDS;

        /**
         * By default a task that finds no thread is refused by AbortPolicy, which throws
         * RejectedExecutionException to the submitter.
         */
        private RejectedExecutionHandler mRejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();

        private ThreadFactory mThreadFactory = null;

        private CachedThreadPoolBuilder() {
        }

        public CachedThreadPoolBuilder maxPoolSize(final int theMaxPoolSize) {
            // Zero and negative sizes are refused, so the pool can always run at least one task.
            Preconditions.checkArgument(theMaxPoolSize > 0, "Pool size must be positive");
            mMaxPoolSize = theMaxPoolSize;
            return this;
        }

        /**
         * Time and unit are passed on unchecked; ThreadPoolExecutor's constructor rejects a
         * negative time or a null unit when build runs.
         */
        public CachedThreadPoolBuilder keepAlive(final long theTime, final TimeUnit theUnit) {
            mKeepAlive = theTime;
            mKeepAliveUnit = theUnit;
            return this;
        }

        /**
         * A task that finds no thread available runs in the thread that submits it.
         */
        public CachedThreadPoolBuilder callerRuns() {
            // With a cap of 4 and four busy threads, a fifth task runs in the submitting thread,
            // which slows submission instead of failing it.
            return rejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        }

        public CachedThreadPoolBuilder rejectedExecutionHandler(final RejectedExecutionHandler theHandler) {
            mRejectedExecutionHandler = Preconditions.checkNotNull(theHandler);
            return this;
        }

        public CachedThreadPoolBuilder threadFactory(final ThreadFactory theThreadFactory) {
            // null brings back the executor's default factory, since build checks for it.
            mThreadFactory = theThreadFactory;
            return this;
        }

        public ThreadPoolExecutor build() {
            // A core size of 0 lets every thread time out after the keep-alive, so an idle pool
            // holds no threads.
            return mThreadFactory == null
                   ? new ThreadPoolExecutor(0, mMaxPoolSize, mKeepAlive, mKeepAliveUnit, new SynchronousQueue<>(), mRejectedExecutionHandler)
                   : new ThreadPoolExecutor(0, mMaxPoolSize, mKeepAlive, mKeepAliveUnit, new SynchronousQueue<>(), mThreadFactory, mRejectedExecutionHandler);
        }
    }
}
