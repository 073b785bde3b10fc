/*
 * Holds one ForkJoinPool in a static field, created lazily by the first get and stopped by
 * shutdown.
 */
package com.selrobex.common.util.concurrent;

import java.util.concurrent.ForkJoinPool;

/**
 * A {@link ForkJoinPool} shared by Drasator internals, shut down with the server.
 */
public final class SharedForkJoinExecutor {

    /**
     * volatile makes the double-checked creation in get hand a fully built pool to threads that
     * skip the lock.
     */
    private static volatile ForkJoinPool POOL;

    private SharedForkJoinExecutor() {
        throw new AssertionError();
    }

    /**
     * Returns the shared pool, created with one thread per available processor on first use.
     */
    public static ForkJoinPool get() {
        if (POOL == null) {
            synchronized (SharedForkJoinExecutor.class) {
                if (POOL == null) {
                    POOL = new ForkJoinPool(Runtime.getRuntime().availableProcessors());
                }
            }
        }
        return POOL;
    }

    /**
     * Shuts the shared pool down, if it was created; running tasks complete.
     */
    public static synchronized void shutdown() {
        if (POOL != null) {
            // POOL is not cleared, so later calls to get return this same pool.
            POOL.shutdown();
        }
    }
}
