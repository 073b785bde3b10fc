package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.ActiveTransactionSet;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.selrobex.mvcc.impl.oracle.TxnImpl;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * <p>An MVCC-aware container to cache values that are produced by transactions. Values are kept in a stack ordered by the
 * begin timestamp of the writing {@link Txn}, newest first. A read returns the newest value whose writer is visible to the
 * reading transaction.</p>
 *
 * <p>A writer may instead place a dirty marker; a read that resolves to a dirty marker is a miss and returns {@code null}.
 * When a transaction commits, the entries of committed transactions that conflict with it are marked dirty, as are the
 * entries of active conflicting transactions once they commit.</p>
 *
 * @param <T> the type of the values that will be cached
 */
@ThreadSafe
public class MappedMvccValueCache<T> implements MvccValueCache<T> {
    /**
     * The stack.
     */
    private final ConcurrentNavigableMap<Txn, CacheEntry<T>> stack;

    /**
     * The source of truth; this is the backing store in which values are attempted to be retrieved from.
     */
    private final TransactionStore backingStore;
    /**
     * Used to ask whether a transaction is still active and to register the commit and rollback
     * listeners that keep entries consistent.
     */
    private final ActiveTransactionSet activeTxnSet;
    /**
     * The max size of the {@link #stack}.
     */
    private final int maxSize;

    /**
     * Creates a new {@link MappedMvccValueCache} with the provided {@code theOracle} as both the source of truth and as the jurisdiction for the
     * registration of new state listeners.
     */
    public MappedMvccValueCache(final TransactionOracle theOracle, final int theMaxSize) {
        // The oracle serves as both the backing store and the active transaction set.
        this(theOracle, theOracle, theMaxSize);
    }

    /**
     * Creates a new {@link MappedMvccValueCache} with the provided {@code theBackingStore} and the {@link ActiveTransactionSet}
     * with which state listeners can be registered.
     */
    public MappedMvccValueCache(final TransactionStore theBackingStore, final ActiveTransactionSet theActiveTxnSet, final int theMaxSize) {
        backingStore = theBackingStore;
        maxSize = theMaxSize;
        // Build our stack as a sorted map such that the latest txn will be the first item.
        stack = new ConcurrentSkipListMap<>(Comparator.<Txn>comparingLong(Txn::beginTimestamp).reversed());
        activeTxnSet = theActiveTxnSet;
    }

    /**
     * {@inheritDoc} Note, if the value visible to the reader is a dirty marker, {@code null} is returned.
     *
     * @param readTxn the {@link Txn} under which this read is to occur
     */
    @Override
    public T get(@Nonnull final Txn readTxn) throws IOException {
        Preconditions.checkNotNull(readTxn);

        // Only entries that began no later than the reader are considered, newest first.
        final ConcurrentNavigableMap<Txn, CacheEntry<T>> visibleValues = stack.tailMap(readTxn);
        final Iterator<Map.Entry<Txn, CacheEntry<T>>> stackIter = visibleValues.entrySet().iterator();
        Map.Entry<Txn, CacheEntry<T>> item;
        CacheEntry<T> value;
        Txn writeTxn;

        while (stackIter.hasNext()) {
            item = stackIter.next();
            value = item.getValue();
            writeTxn = value.actualTxn;

            // If this is our own write then our read will see it.
            if (writeTxn.equals(readTxn)) {
                // A transaction always sees its own write, whatever its state.
                return value.isDirty ? null : value.value;
            } else {
                // Resolve the current state of the write transaction before deciding whether the reader can see it.
                switch (writeTxn.currentState()) {
                    case ROLLED_BACK:
                        // rolled back writes are dropped from the stack
                        stackIter.remove();
                        continue;
                    case COMMITTED:
                        // We now have a committed transaction to make decisions on.
                        if (readTxn.canSee(writeTxn)) {
                            return value.isDirty ? null : value.value;
                        }
                        break;
                    case ACTIVE:
                        // Otherwise, just assume we have an active (though uncertifiable as active) and attempt to
                        // resolve it.
                        break;
                    default:
                        // Entries in any other state are skipped without resolving them against
                        // the backing store.
                        continue;
                }

                // Reached for ACTIVE writers and for committed writers the reader cannot see; the
                // store may know a newer state than the cached Txn.
                final Optional<Txn> tOpt = backingStore.getIfPresent(writeTxn.beginTimestamp());
                if (tOpt.isPresent()) {
                    final Txn t = tOpt.get();
                    // Only a finished transaction is stored back, so an entry whose writer is
                    // still active is resolved again on the next read.
                    if (!t.isActive()) {
                        value.actualTxn = t;
                    }
                    writeTxn = t;
                } else {
                    // the backing store does not know the transaction, so treat it as committed right after it began
                    writeTxn = new TxnImpl(writeTxn.beginTimestamp(), writeTxn.beginTimestamp() + 1, IsolationLevel.SNAPSHOT_ISOLATION, Txn.State.COMMITTED, false);
                    value.actualTxn = writeTxn;
                }

                // A rollback found through the store drops the entry, as in the ROLLED_BACK case.
                if (writeTxn.isRolledback()) {
                    stackIter.remove();
                } else {
                    if (writeTxn.isCommitted()) {
                        value.actualTxn = writeTxn;
                    }

                    if (readTxn.canSee(writeTxn)) {
                        return value.isDirty ? null : value.value;
                    }
                }
            }
        }

        // Well, we did not find a value that the reading txn could see so we return a miss
        return null;

    }

    /**
     * {@inheritDoc}
     *
     * @return an empty {@link Optional} if no value is visible to the provided {@code readTxn} or the visible value is a
     * dirty marker
     */
    @Nonnull
    @Override
    public Optional<T> getOption(@Nonnull final Txn readTxn) throws IOException {
        return Optional.ofNullable(get(readTxn));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(@Nonnull final Txn writeTxn, @Nonnull final T item) throws IOException {
        Preconditions.checkNotNull(writeTxn);
        Preconditions.checkNotNull(item);

        // Keyed by begin timestamp, so a second set from the same transaction reuses the existing
        // entry.
        final CacheEntry<T> oldEntry = stack.putIfAbsent(writeTxn, new CacheEntry<>(item, writeTxn));

        // an existing entry of this txn takes the new value and is no longer dirty
        if (oldEntry != null) {
            //noinspection NonAtomicOperationOnVolatileField
            oldEntry.value = item;
            oldEntry.isDirty = false;
        }

        // now, let's ensure we can properly manage our conflicts
        checkForConflicts(writeTxn);
        // and see if we need to roll anything off of the stack
        rollOffIfTooBig();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void markDirtyPoint(@Nonnull final Txn writeTxn) throws IOException {
        Preconditions.checkNotNull(writeTxn);
        // Creates a dirty placeholder when the transaction has no entry yet.
        markDirtyPointInternal(writeTxn);

        // now, let's ensure we can properly manage our conflicts
        checkForConflicts(writeTxn);
        // and see if we need to roll anything off of the stack
        rollOffIfTooBig();
    }

    /**
     * {@inheritDoc}
     *
     * @param minimumTxn entries older than the newest non-rolled-back entry that began no later than this txn are removed,
     *                   as are entries of rolled back transactions
     */
    @Override
    public void vacuum(final Txn minimumTxn) throws IOException {
        // Iterates newest first. For example, with entries that began at 50, 40, 30 and 20 and a
        // minimum of 35, the entry at 30 sets the flag and only the one at 20 is removed.
        final Iterator<Map.Entry<Txn, CacheEntry<T>>> stackIter = stack.entrySet().iterator();
        Map.Entry<Txn, CacheEntry<T>> item;
        boolean mVRFound = false;
        Txn writeTxn;
        while (stackIter.hasNext()) {
            item = stackIter.next();
            writeTxn = item.getKey();

            if (mVRFound) {
                stackIter.remove();
                continue;
            }

            // Only the key's state is checked here, and the resolved Txn is not written back to
            // the entry.
            if (writeTxn.isActive()) {
                final Optional<Txn> tOpt = backingStore.getIfPresent(writeTxn.beginTimestamp());
                if (tOpt.isPresent()) {
                    writeTxn = tOpt.get();
                } else {
                    // the backing store does not know the transaction, so treat it as committed right after it began
                    writeTxn = new TxnImpl(writeTxn.beginTimestamp(), writeTxn.beginTimestamp() + 1, IsolationLevel.SNAPSHOT_ISOLATION,
                                           Txn.State.COMMITTED, false);
                }
            }

            if (writeTxn.isRolledback()) {
                stackIter.remove();
            } else {
                if (writeTxn.beginTimestamp() <= minimumTxn.beginTimestamp()) {
                    // stack is ordered to descending order so as to provide the latest most value at the top of the stack
                    mVRFound = true;
                }
            }
        }
    }

    /**
     * <p>Registers a listener for the given write transaction. On rollback its entry is removed; on commit the entries of
     * committed conflicting transactions are marked dirty, and every active conflicting transaction gets a listener that
     * marks its entry dirty when it commits.</p>
     */
    @SuppressWarnings({
        "ObjectEquality"
    })
    private void checkForConflicts(@Nonnull final Txn writeTxn) throws IOException {
        // Bound to this write transaction; both callbacks run only when the active set reports its
        // outcome.
        final TransactionStateListener l = new TransactionStateListener() {
            @Nonnull
            @Override
            public Txn getAssociatedTransaction() {
                return writeTxn;
            }

            @Override
            public void onRollback() {
                // attempt to remove the entry, which may not necessarily be there
                stack.remove(writeTxn);
            }

            @Override
            public void onCommit() throws IOException {
                // The skip-list iterator is weakly consistent, so removals and dirty marks made
                // during this loop do not throw.
                final Iterator<Map.Entry<Txn, CacheEntry<T>>> entryIter = stack.entrySet().iterator();
                while (entryIter.hasNext()) {
                    final Map.Entry<Txn, CacheEntry<T>> otherEntry = entryIter.next();
                    Txn other = otherEntry.getValue().actualTxn;

                    if (other.equals(writeTxn)) {
                        // skip our own entry
                        continue;
                    }

                    // resolve transactions that are no longer in the active set
                    if (other.isActive() && !activeTxnSet.isActive(other)) {
                        final Optional<Txn> tOpt = backingStore.getIfPresent(other.beginTimestamp());
                        if (tOpt.isPresent()) {
                            final Txn t = tOpt.get();
                            // As in get, only a finished transaction replaces the entry's Txn.
                            if (!t.isActive()) {
                                final CacheEntry<T> entry = otherEntry.getValue();
                                entry.actualTxn = t;
                            }
                            other = t;
                        } else {
                            // the backing store does not know the transaction, so treat it as committed right after it began
                            other = new TxnImpl(other.beginTimestamp(), other.beginTimestamp() + 1, IsolationLevel.SNAPSHOT_ISOLATION,
                                                Txn.State.COMMITTED, false);
                            otherEntry.getValue().actualTxn = other;
                        }
                    }

                    // rolled back entries are dropped
                    if (other.isRolledback()) {
                        entryIter.remove();
                    }

                    // a committed transaction that conflicts with the committing one gets its entry marked dirty
                    if (other.isCommitted()) {
                        if (writeTxn.conflicts(other)) {
                            // Looks the entry up by the other transaction's begin timestamp and
                            // may roll the oldest entry off while iterating.
                            markDirtyPointInternal(other);
                        }
                    }
                }

                // Active transactions that conflict with the committing one get their entries marked dirty once they commit.
                final Iterable<Txn> potentialConflicts = Iterables.filter(activeTxnSet.getActiveTxn(), writeTxn::conflicts);
                for (final Txn conflictTxn : potentialConflicts) {
                    activeTxnSet.registerStateListener(new TransactionStateListener() {
                        @Nonnull
                        @Override
                        public Txn getAssociatedTransaction() {
                            return conflictTxn;
                        }

                        @Override
                        public void onCommit() {
                            // mark it as dirty
                            markDirtyPointInternal(conflictTxn);
                            // Unregisters itself so the entry is marked dirty only on the first
                            // commit.
                            activeTxnSet.unregisterStateListener(this);
                        }
                    }, true);
                }
            }
        };

        activeTxnSet.registerStateListener(l, true);
    }

    /**
     * Under the reversed order the last key has the smallest begin timestamp, so only the oldest
     * entry is removed, one per call.
     */
    private void rollOffIfTooBig() {
        if (stack.size() > maxSize) {
            stack.remove(stack.lastKey());
        }
    }

    /**
     * Fields are volatile because readers and listeners update them without a lock. The value is
     * null for dirty placeholders, and actualTxn may be replaced by a resolved Txn while the key
     * stays the same.
     */
    private static final class CacheEntry<T> {
        private volatile T value;
        private volatile Txn actualTxn;
        private volatile boolean isDirty = false;

        CacheEntry(final T theValue, final Txn theTxn) {
            value = theValue;
            actualTxn = theTxn;
        }
    }

    /**
     * A marker is inserted even when no entry exists, so a read that resolves to this transaction
     * misses instead of falling through to an older value.
     */
    private void markDirtyPointInternal(final Txn writeTxn) {
        CacheEntry<T> entry = stack.get(writeTxn);
        if (entry == null) {
            entry = new CacheEntry<>(null, writeTxn);
            entry.isDirty = true;
            stack.put(writeTxn, entry);
        } else {
            entry.isDirty = true;
        }

        rollOffIfTooBig();
    }
}
