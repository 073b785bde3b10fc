package com.selrobex.common.util.concurrent;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import shadow.com.google.common.google.common.util.concurrent.ListeningExecutorService;
import shadow.com.google.common.google.common.util.concurrent.MoreExecutors;
import shadow.com.google.common.google.common.util.concurrent.ThreadFactoryBuilder;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * <p>
 * A {@link ListeningExecutorService} to share across all Drasator things that need to run async tasks
 * </p>
 *
 *
 */
@Singleton
public final class SharedExecutor {

    /**
     * Non-daemon threads, so running tasks keep the JVM alive until shutdown. Once 4096 threads
     * are busy, extra tasks run on the submitting thread instead of queuing.
     */
    private static final ListeningExecutorService EXEC  = MoreExecutors.listeningDecorator(
        Executors2.cachedThreadPoolBuilder()
            .maxPoolSize(4096)
            .rejectedExecutionHandler(new CallerRunsPolicy())
            .keepAlive(10, TimeUnit.SECONDS)
            .threadFactory(new ThreadFactoryBuilder().setPriority(Thread.NORM_PRIORITY).setDaemon(false).setNameFormat("Drasator.Executor-%d").build())
            .build());

    /**
     * Static inner class encapsulating the CallerRunsPolicy used by this ThreadPool.
     * See {@link ThreadPoolExecutor.CallerRunsPolicy}
     */
    public static final class CallerRunsPolicy implements RejectedExecutionHandler {

        public CallerRunsPolicy() {
            super();
        }

        /**
         * Executes task r in the caller's thread, unless the executor has been shut down, in which case a
         * {@link RejectedExecutionException} is thrown.
         *
         * @param r the runnable task requested to be executed
         * @param e the executor attempting to execute this task
         */
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            // Running on the caller slows down submitters instead of dropping work. After shutdown
            // the task is refused, so it cannot run outside the pool's lifecycle.
            if (!e.isShutdown()) {
                r.run();
            } else {
                throw new RejectedExecutionException("SharedExecutor has been shut down");
            }
        }
    }

    /**
     * Waits at most three one-minute intervals. If tasks are still running after that, or the wait
     * is interrupted, it returns without forcing termination.
     */
    public static void shutdown() {
        EXEC.shutdown();
        System.out.print("Waiting for running tasks to complete...");
        int aMinutes = 3;
        while(!EXEC.isTerminated() && aMinutes > 0) {
            try {
                System.out.print(".");
                EXEC.awaitTermination(1, TimeUnit.MINUTES);
                aMinutes--;
            } catch (InterruptedException e) {
                System.err.println("interrupted. Unsafe shutdown might corrupt databases.");
                e.printStackTrace();
                break;
            }
        }
        // Reports completion only if termination actually happened.
        if(EXEC.isTerminated()) {
            System.out.println("done. Executor service has been shut down.");
        }
    }


    public static ListeningExecutorService get() {
        return EXEC;
    }
}
