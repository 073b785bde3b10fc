/*
 * Hands out transactions and tracks them until they end. Each begin takes a timestamp from the
 * generator, records it in the transaction store and keeps the transaction in an in-memory map of
 * open ones, ordered by begin timestamp. Commit, rollback and upgrade update the store first, then
 * the map, and then notify two listener sets: one that may run callbacks on background threads,
 * and one that runs them on the calling thread. Lookups try the map before the store.
 */
package com.selrobex.mvcc.impl.oracle;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TimestampGenerator;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.inject.google.inject.Inject;

public class SimpleOracle implements TransactionOracle {

    private final TimestampGenerator generator;

    private final MutableTransactionStore txnStore;

    private final TxnStateListenerSet asyncListenerSet;

    private final TxnStateListenerSet syncListenerSet;

    /**
     * Open transactions by begin timestamp; the sorted order lets minimumActiveTransaction take
     * the oldest from the first entry.
     */
    private final NavigableMap<Long, Txn> activeTxns = new ConcurrentSkipListMap<>();

    /**
     * Begin-time stack traces per open timestamp, filled only when storeTxnTraces is on and
     * removed again on commit or rollback.
     */
    private final Map<Long, String> txnStacks = new ConcurrentSkipListMap<>();

    /**
     * Read once when the class loads, defaulting to false.
     */
    private static final boolean storeTxnTraces = SystemUtil.getPropertyAsBoolean("drasator.resources.txntrace", false);

    /**
     * Create a new simple oracle using the given timestamp generator and backend
     */
    @Inject
    public SimpleOracle(final TimestampGenerator theGenerator, final MutableTransactionStore theTxnStore) {
        this(theGenerator, theTxnStore, true);
    }

    /**
     * Create a new SimpleOracle using the given timestamp generator and backend.  Optionally, disable the listener threads
     */
    public SimpleOracle(final TimestampGenerator theGenerator, final MutableTransactionStore theTxnStore, final boolean startThreads) {
        txnStore = theTxnStore;
        generator = theGenerator;
        asyncListenerSet = new TxnStateListenerSet(this, startThreads);
        // With threads, async listeners run on a background pool and sync listeners on the
        // caller's thread. Without threads, one on-thread set fills both roles, so each
        // notification reaches it twice; for commit and abort the second call finds nothing,
        // because the first removed the listeners.
        if (startThreads) {
            syncListenerSet = new TxnStateListenerSet(this, false);
        }
        else {
            syncListenerSet = asyncListenerSet;
        }
    }

    @Override
    public void dispose() {
        asyncListenerSet.dispose();
    }

    @Override
    public Txn beginTransaction(final boolean writable, final IsolationLevel isolationLevel) throws IOException {
        long nextTs;
        Txn t;
        // Issuing the timestamp and inserting into activeTxns under one lock means a later-begun
        // transaction can never appear in the map ahead of an earlier one, so the first entry
        // really is the oldest open transaction.
        synchronized (this) {
            nextTs = generator.nextTimestamp();

            txnStore.recordNewTxn(nextTs, writable);
            t = new TxnImpl(nextTs, isolationLevel, Txn.State.ACTIVE, writable);
            activeTxns.put(nextTs, t);
        }

        if (storeTxnTraces) {
            txnStacks.put(nextTs, trace());
        }

        return t;
    }

    @Override
    public Txn upgradeToWritable(final Txn theTxn) {
        assert theTxn.currentState() == Txn.State.ACTIVE : "Programmer error: cannot upgrade a committed transaction!";

        try {
            // The existing begin timestamp is recorded again, now as writable; the IOException is
            // rethrown unchecked because this method declares none.
            txnStore.recordNewTxn(theTxn.beginTimestamp(), true);
        }
        catch (IOException theE) {
            throw new RuntimeException(theE);
        }

        // The instance held in activeTxns is upgraded and returned, not the caller's object, so
        // later lookups through the oracle see the writable state.
        Txn oldTxn = activeTxns.get(theTxn.beginTimestamp());
        ((TxnImpl)oldTxn).upgradeToWritable();

        asyncListenerSet.onUpgrade(theTxn.beginTimestamp());
        syncListenerSet.onUpgrade(theTxn.beginTimestamp());

        return oldTxn;
    }

    @Override
    public long commit(final Txn theTxn) throws IOException {
        // Read-only transactions take no commit timestamp and return -1.
        long commitTs = -1L;

        if (theTxn.isWritable()) {
            commitTs = generator.nextTimestamp();
        }
        final long aCommitTs = commitTs;

        // The store is committed before the entry leaves activeTxns, so a concurrent
        // getTransaction finds either the open entry or the committed record.
        txnStore.commit(theTxn, aCommitTs);

        activeTxns.remove(theTxn.beginTimestamp());

        if (storeTxnTraces) {
            txnStacks.remove(theTxn.beginTimestamp());
        }

        // notify any listeners of the commit once the store is updated
        asyncListenerSet.onCommit(theTxn.beginTimestamp());
        syncListenerSet.onCommit(theTxn.beginTimestamp());

        return commitTs;
    }

    @Override
    public void rollback(final Txn theTxn) throws IOException {
        Preconditions.checkNotNull(theTxn);

        txnStore.rollback(theTxn);
        activeTxns.remove(theTxn.beginTimestamp());

        if (storeTxnTraces) {
            txnStacks.remove(theTxn.beginTimestamp());
        }

        // notify any listeners of the rollback
        asyncListenerSet.onAbort(theTxn.beginTimestamp());
        syncListenerSet.onAbort(theTxn.beginTimestamp());
    }

    @Override
    public long minimumActiveTransaction() {
        // When no transaction is open, MIN_TXN's begin timestamp is returned instead.
        Map.Entry<Long, Txn> aLongTxnEntry = activeTxns.firstEntry();
        if (aLongTxnEntry != null) {
            return aLongTxnEntry.getValue().beginTimestamp();
        }

        return MIN_TXN.beginTimestamp();
    }

    @Override
    public boolean isActive(final Txn theTxn) {
        assert theTxn != null : "Cannot check activity for null transactions!";

        // Openness is judged only by presence in the map, not by the state inside the passed
        // object.
        return activeTxns.containsKey(theTxn.beginTimestamp());
    }

    @Override
    public Txn getTransaction(final long txnId) throws IOException {
        Txn txn = activeTxns.get(txnId);

        if (txn != null) {
            return txn;
        }

        return txnStore.getTransaction(txnId);
    }

    @Override
    public Optional<Txn> getIfPresent(final long txnId) throws IOException {
        Txn txn = activeTxns.get(txnId);

        if (txn == null) {
            return txnStore.getIfPresent(txnId);
        }

        return Optional.of(txn);
    }

    @Override
    public void registerStateListener(final TransactionStateListener stateListener, final boolean sync) throws IOException {
        if (stateListener == null) {
            return;
        }

        // The listener's transaction can be an outdated snapshot. If it still says active but the
        // oracle no longer holds it, its final state is worked out before deciding whether to fire
        // now or attach.
        Txn latestTxnInfo = stateListener.getAssociatedTransaction();

        if (latestTxnInfo.isActive() && !activeTxns.containsKey(latestTxnInfo.beginTimestamp())) {
            if (!latestTxnInfo.isWritable()) {
                // a read-only transaction that is no longer active is treated as
                // committed at the next timestamp
                latestTxnInfo = new TxnImpl(latestTxnInfo.beginTimestamp(), latestTxnInfo.beginTimestamp()+ 1, latestTxnInfo.isolationLevel(), Txn.State.COMMITTED, true);
            }
            else {
                latestTxnInfo = getTransaction(latestTxnInfo.beginTimestamp());
            }
        }

        // A finished transaction gets its callback at once on this thread and is never attached.
        // One that is neither open, committed nor rolled back gets no callback.
        if (!latestTxnInfo.isActive()) {
            if (latestTxnInfo.isCommitted()){
                stateListener.onCommit();
            }
            else if (latestTxnInfo.isRolledback()) {
                stateListener.onRollback();
            }
        }
        else {
            if (!sync) {
                asyncListenerSet.attachListener(stateListener);
            }
            else {
                syncListenerSet.attachListener(stateListener);
            }
        }
    }

    @Override
    public void unregisterStateListener(TransactionStateListener listener) {
        asyncListenerSet.detachListener(listener);
        syncListenerSet.detachListener(listener);
    }

    @Override
    public Collection<Txn> getActiveTxn() {
        // Live view of the map values in begin-timestamp order, so it changes as transactions
        // begin and end.
        return activeTxns.values();
    }

    /**
     * Skips the two innermost frames, getStackTrace and trace itself, so the text starts at
     * beginTransaction.
     */
    static String trace() {
        return Arrays.stream(Thread.currentThread().getStackTrace())
               .skip(2)
               .map(StackTraceElement::toString)
               .collect(Collectors.joining("\n"));
    }

    @Override
    public String showActive() {
        // Each traced open transaction, as its timestamp followed by its stack; empty unless
        // traces are on.
        return txnStacks.entrySet().stream()
                .map(e -> "ts " + e.getKey() + ":\n" + e.getValue())
                .collect(Collectors.joining("\n\n"));
    }
}
