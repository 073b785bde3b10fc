/*
 * Keeps the futures of tasks submitted through it so a caller can later block until they finish.
 * submitProcess records each future and removes it when done, and await waits on whatever is still
 * recorded.
 */
package com.drasator.starrocks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import shadow.com.google.common.google.common.util.concurrent.ListenableFuture;
import shadow.com.google.common.google.common.util.concurrent.ListeningExecutorService;

/**
 * Tracks jobs submitted to an executor so that they can be awaited
 */
public final class AsyncRocksDBProcessManager {
    /**
     * A copy-on-write list lets await iterate a snapshot while completion listeners remove
     * entries, and the listeners take no lock.
     */
    private final List<ListenableFuture> mFutures = new CopyOnWriteArrayList<>();

    /**
     * @param theTimeOutMs Timeout in milliseconds.
     */
    public synchronized void await(final int theTimeOutMs)
      throws InterruptedException, ExecutionException, TimeoutException {
        try {
            for (final ListenableFuture aFuture : mFutures) {
                if (aFuture != null) {
                    // The timeout applies to each future, not to the whole wait: three futures at
                    // 1000 ms can take about 3000 ms in all. A failed task stops the loop with
                    // ExecutionException.
                    aFuture.get(theTimeOutMs, TimeUnit.MILLISECONDS);
                }
            }
        } finally {
            // Runs even after a timeout or failure, so futures still running are no longer
            // tracked.
            mFutures.clear();
        }
    }

    /**
     * Submits a heavy job for processing
     *
     * @param theTask            actual task
     */
    public synchronized void submitProcess(ListeningExecutorService theExecutorService, Runnable theTask) {
        final ListenableFuture aFuture = theExecutorService.submit(theTask);
        mFutures.add(aFuture);
        // The listener runs on the same executor and removes the finished future.
        aFuture.addListener(() -> mFutures.remove(aFuture), theExecutorService);
    }
}
