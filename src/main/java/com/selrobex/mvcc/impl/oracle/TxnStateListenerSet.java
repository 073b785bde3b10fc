/*
 * Keeps state listeners grouped by their transaction's begin timestamp. When the oracle reports a
 * commit, abort or upgrade for a timestamp, the group's callbacks are handed to an executor:
 * either a four-thread daemon pool, or an inline one that runs each task on the submitting thread.
 * Commit and abort take the group out of the map, so those listeners fire once and are forgotten,
 * while upgrade leaves them in place for the final outcome. After dispose, attaching and notifying
 * throw IllegalStateException.
 */
package com.selrobex.mvcc.impl.oracle;

import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.util.concurrent.ThreadFactoryBuilder;

final class TxnStateListenerSet {
    public static final Logger LOGGER = LoggerFactory.getLogger(TxnStateListenerSet.class);

    /**
     * Each group is a concurrent queue, so listeners can be added while a callback task is
     * iterating over the same group.
     */
    private final Map<Long, Collection<TransactionStateListener>> listenerMap = new ConcurrentHashMap<>();

    private final ExecutorService mExecutorService;

    private final TransactionOracle mTxnOracle;

    private final AtomicBoolean disposed = new AtomicBoolean(false);

    TxnStateListenerSet(final TransactionOracle theTxnOracle, boolean startThreads) {
        this.mTxnOracle = theTxnOracle;

        if (startThreads) {
            ThreadFactory threadFactory = new ThreadFactoryBuilder()
                    .setDaemon(true)
                    .setNameFormat("TransactionOracle-%d")
                    .setUncaughtExceptionHandler((t,e) -> LOGGER.error("Unexpected error in Oracle background thread: ", e))
                    .build();

            // The threads are daemons and do not keep the JVM running; errors that escape a thread
            // are logged by the handler.
            mExecutorService = Executors.newScheduledThreadPool(4, threadFactory);
        }
        else {
            mExecutorService = new OnThreadExecutorService();
        }
    }

    private void assertNotDisposed() {
        if (disposed.get()) {
            throw new IllegalStateException("System has been disposed");
        }
    }

    void attachListener(final TransactionStateListener listener) {
        assertNotDisposed();

        Collection<TransactionStateListener> listeners = listenerMap.get(listener.getAssociatedTransaction().beginTimestamp());

        // If two threads create a group for the same timestamp at once, putIfAbsent lets only one
        // queue into the map and the other thread adopts it, so no listener lands in a queue that
        // is not in the map.
        if (listeners == null) {
            listeners = new ConcurrentLinkedQueue<>();
            Collection<TransactionStateListener> old = listenerMap.putIfAbsent(listener.getAssociatedTransaction().beginTimestamp(), listeners);
            if (old != null) {
                listeners = old;
            }
        }

        listeners.add(listener);
    }

    void onCommit(long theCommittedTxnId) {
        assertNotDisposed();

        // The group is removed, not read, so a second commit for the same timestamp finds nothing
        // and fires nothing.
        Collection<TransactionStateListener> listeners = listenerMap.remove(theCommittedTxnId);

        if (listeners == null || listeners.size() <= 0) {
            return;
        }

        Callable<Void> r = () -> {
            mTxnOracle.minimumActiveTransaction();

            // An IOException from one listener is logged and the loop goes on, so one failing hook
            // does not stop the rest.
            for (TransactionStateListener listener : listeners) {
                try {
                    listener.onCommit();
                }
                catch (IOException ioe) {
                    LOGGER.warn("Error encountered performing post-commit hook:", ioe);
                }
            }

            return null;
        };

        mExecutorService.submit(r);
    }

    void onUpgrade(final long theTxnId) {
        assertNotDisposed();

        // The group is read, not removed, so the same listeners still receive the later commit or
        // abort.
        Collection<TransactionStateListener> listeners = listenerMap.get(theTxnId);

        if (listeners == null || listeners.isEmpty()) {
            return;
        }

        Callable<Void> r = () -> {

            for (TransactionStateListener listener : listeners) {
                try {
                    listener.onUpgradeToWritable();
                }
                catch (IOException ioe) {
                    LOGGER.warn("Error encountered performing post-upgrade hook: ", ioe);
                }
            }

            return null;
        };

        mExecutorService.submit(r);
    }

    void onAbort(final long rolledbackTxnId) {
        assertNotDisposed();

        Collection<TransactionStateListener> listeners = listenerMap.remove(rolledbackTxnId);

        if (listeners != null && listeners.size() > 0) {
            mExecutorService.submit(() -> {
                mTxnOracle.minimumActiveTransaction();

                for (TransactionStateListener listener : listeners) {
                    try {
                        listener.onRollback();
                    }
                    catch (IOException ioe) {
                        LOGGER.warn("Error encountered performing post-rollback hook:", ioe);
                    }
                }
                return null;
            });
        }
    }

    void detachListener(TransactionStateListener theListener) {
        // An unknown timestamp falls back to an empty list, which makes detaching a no-op; unlike
        // the other methods, detaching still works after dispose.
        listenerMap.getOrDefault(theListener.getAssociatedTransaction().beginTimestamp(), Collections.emptyList())
                    .remove(theListener);
    }

    public void dispose() {
        // compareAndSet lets only the first call shut the executor down, so later calls return at
        // once.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }

        mExecutorService.shutdownNow();
    }


    /**
     * Runs each task inline inside execute, so submit has finished the task before it returns.
     * Nothing is ever queued, so shutdownNow has nothing to return and termination needs no
     * waiting.
     */
    private static class OnThreadExecutorService extends AbstractExecutorService implements ExecutorService {
        private final AtomicBoolean shutdown = new AtomicBoolean(false);

        @Override
        public void shutdown() {
            shutdown.set(true);
        }

        @Nonnull
        @Override
        public List<Runnable> shutdownNow() {
            return Collections.emptyList();
        }

        @Override
        public boolean isShutdown() {
            return shutdown.get();
        }

        @Override
        public boolean isTerminated() {
            return isShutdown();
        }

        @Override
        public boolean awaitTermination(final long timeout, @Nonnull final TimeUnit unit) {
            return true;
        }

        @Override
        public void execute(@Nonnull final Runnable command) {
            command.run();
        }
    }
}
