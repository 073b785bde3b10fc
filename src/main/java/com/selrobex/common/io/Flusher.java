/*
 * Makes flushing a Flushable return a future, so callers handle the in-thread and background cases
 * the same way. The sync variant finishes the flush before it returns. The async variant only
 * queues it on the executor, so the flush may still be running when the future is handed back.
 */
package com.selrobex.common.io;

import java.io.Flushable;
import java.io.IOException;

import shadow.com.google.common.google.common.util.concurrent.ListenableFuture;
import shadow.com.google.common.google.common.util.concurrent.ListeningExecutorService;

/**
 * Flushes something, either in the calling thread or in the background.
 */
public abstract class Flusher {

    /**
     * Starts flushing; the returned future completes when the flush is done.
     */
    public abstract ListenableFuture<Void> flush() throws IOException;

    /**
     * Returns a flusher that flushes in the calling thread.
     */
    public static Flusher sync(final Flushable theFlushable) {
        return new Flusher() {
            @Override
            public ListenableFuture<Void> flush() throws IOException {
                // An IOException here propagates from flush() itself, before any future exists.
                theFlushable.flush();
                return shadow.com.google.common.google.common.util.concurrent.Futures.immediateFuture(null);
            }
        };
    }

    /**
     * Returns a flusher that flushes with the executor.
     */
    public static Flusher async(final Flushable theFlushable, final ListeningExecutorService theExecutor) {
        return new Flusher() {
            @Override
            public ListenableFuture<Void> flush() {
                // The lambda returns a value, so it is a Callable and may throw; a failure of the
                // flushable fails the returned future rather than being thrown from flush().
                return theExecutor.submit(() -> {
                    theFlushable.flush();
                    return null;
                });
            }
        };
    }
}
