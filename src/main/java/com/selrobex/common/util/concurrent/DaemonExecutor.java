/*
 * Holds one process-wide listening executor of daemon threads, created when the class is
 * initialized; callers reach it through get and stop it through shutdown.
 */
package com.selrobex.common.util.concurrent;

import java.util.concurrent.TimeUnit;

import shadow.com.google.common.google.common.util.concurrent.ListeningExecutorService;
import shadow.com.google.common.google.common.util.concurrent.MoreExecutors;
import shadow.com.google.common.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * <p>
 * A {@link ListeningExecutorService} for use by Drasator internals and not exposed externally
 * </p>
 *
 *
 */
public final class DaemonExecutor {

    /**
     * Threads are daemons, so they do not keep the JVM alive at exit, and they are named with a
     * running index.
     */
    private static final ListeningExecutorService EXEC = MoreExecutors.listeningDecorator(
            Executors2.cachedThreadPoolBuilder()
                .callerRuns()
                .keepAlive(10, TimeUnit.SECONDS)
                .rejectedExecutionHandler((r, executor) -> {
                    // Whenever this handler is invoked, the submitting call fails with this
                    // unchecked exception.
                    throw new RuntimeException("No threads available to Drasator.Daemon.Executor");
                })
                .threadFactory(new ThreadFactoryBuilder()
                    .setPriority(Thread.NORM_PRIORITY)
                    .setDaemon(true)
                    .setNameFormat("Drasator.Daemon.Executor-%d")
                    .build())
                .build());

    public static void shutdown() {
        // New submissions are refused from here on, while already-submitted tasks still run; this
        // call returns without waiting for them.
        EXEC.shutdown();
    }

    public static ListeningExecutorService get() {
        // Every caller receives the same instance, so a shutdown affects all of them.
        return EXEC;
    }
}
