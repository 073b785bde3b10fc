/*
 * An abstract index whose reads run inside transactions that it begins on a TransactionOracle.
 * getData starts a transaction, has the subclass build data for it, and wraps the result so that
 * disposing it rolls that transaction back. A semaphore works as a reader/writer lock: a shared
 * holder takes one permit, and an exclusive holder takes all of them. commit updates the size and
 * update counters in mOptions under that object's monitor, persists the metadata, and then may
 * trigger a statistics update. Each new index state acquires the current statistics with a few
 * retries and releases them when the state is closed.
 */
package com.selrobex.drasator.index.mvcc;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.AutoDisposable;
import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Objects2;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.SimpleIndexState;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.AbstractIndex;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexDataCommit;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexState;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IndexWriterDataMap;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatistics;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatisticsBuilder;
import com.selrobex.drasator.index.impl.DelegatingIndexConnection;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.StatisticsUpdateEvent;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.util.concurrent.Uninterruptibles;

/**
 * @see AbstractIndex
 */
public abstract class MvccIndex extends AbstractIndex {

    /**
     * Package-private. It begins the transaction behind each getData result, and the same oracle
     * rolls that transaction back in AbortingIndexData.dispose.
     */
    final TransactionOracle mTxnOracle;
    /**
     * Starts with Integer.MAX_VALUE permits. Shared mode takes one permit. Exclusive mode asks for
     * all of them, so it waits until every shared holder has released and keeps new shared
     * acquirers out until it releases.
     */
    private final Semaphore mReadWriteLock = new Semaphore(Integer.MAX_VALUE);
    /**
     * Records that exclusive mode is held, so that releaseExclusiveMode returns the full permit
     * count at most once per acquisition. A release without a matching acquire does nothing.
     */
    private final AtomicBoolean mIsExclusiveAcquired = new AtomicBoolean(false);
    private final RocksCharacteristicSetsStatistics.Factory mStatisticsFactory;
    /**
     * Not final, because createStatisticsBuilder replaces it on first use when it still holds the
     * NO_BUILDER sentinel.
     */
    private RocksCharacteristicSetsStatisticsBuilder mStatisticsBuilder;

    /**
     * Creates a new {@link MvccIndex} using the provided metadata, any stored statistics, and content stored in the provided
     * {@code theDict} dictionary.
     * @param theMetadata the metadata for this index
     * @param theSize the index size
     * @param theDict the stored mappings for this index
     * @param theStatsFactory the default statistics factory for this index
     * @param theStreamingStatsBuilder the default statistics builder for this index
     */
    MvccIndex(IndexMetadata theMetadata,
              long theSize,
              MappingDictionary theDict,
              RocksCharacteristicSetsStatistics.Factory theStatsFactory,
              SelectivityStatistics.Builder theStreamingStatsBuilder,
              TransactionOracle theTxnOracle,
              MetricRegistry theMetricRegistry,
              KernelProcessManager theProcessManager) {
        super(theMetadata, theDict, theMetricRegistry, theProcessManager, theSize);
        mTxnOracle = theTxnOracle;
        mStatisticsFactory = theStatsFactory;
        // The streaming builder given to the constructor is converted to the RocksDB-backed
        // builder type with Objects2.castTo.
        mStatisticsBuilder = Objects2.castTo(theStreamingStatsBuilder, RocksCharacteristicSetsStatisticsBuilder.class, "");
    }

    /**
     * Makes up to five non-blocking attempts on mStats. If none succeeds it falls back to an empty
     * statistics object, so building an index state never waits indefinitely.
     */
    private SelectivityStatistics acquireStatistics() {
        // try a few times to acquire the statistics, backing off between attempts
        int ATTEMPTS = 5;
        // The negative start means the first two attempts do not sleep. Trace: -10 becomes 0 and
        // then 10 with no wait, then it sleeps 10, 20 and 40 ms before attempts three to five,
        // which is 70 ms of waiting at most.
        int sleep = -10;
        for (int i = 0; i < ATTEMPTS; i++) {
            if (sleep > 0) {
                Uninterruptibles.sleepUninterruptibly(sleep, TimeUnit.MILLISECONDS);
                sleep *= 2;
            } else {
                sleep += 10;
            }
            // tryAcquire returns null when the statistics cannot be acquired right now, and the
            // loop then moves on to the next attempt.
            SelectivityStatistics statistics = mStats.tryAcquire();
            if (statistics != null) {
                return statistics;
            }
        }

        // give up, just allow this to run w/o any stats
        LOGGER.warn("Unable to acquire selectivity statistics, continuing with a stub");
        return SelectivityStatistics.empty();
    }

    @Override
    protected SimpleIndexState newIndexState() {
        // Each state holds the statistics it acquired here until closeIndexState releases them.
        return new SimpleIndexState(getMappings(), acquireStatistics(), mAsyncStatsUpdateTask);
    }

    @Override
    protected void closeIndexState(@Nullable IndexState state) {
        if (state != null) {
            // Balances the acquisition made in newIndexState. A null state has nothing to release.
            state.getStatistics().release();
        }
    }

    /**
     * Create a new {@link IndexData} instance bound to the specified {@link Txn}.
     * @param theTxn the {@link Txn} to use while reading data
     * @return the {@link IndexData} for this Index
     * @throws IndexException if there is an error reading from this index
     */
    protected abstract MvccIndexData newIndexData(Txn theTxn) throws IndexException;

    /**
     * A method to acquire write lock.
     */
    void acquireExclusiveMode(long timeout, TimeUnit tu) {
        try {
            // A positive timeout bounds the wait. Zero or a negative value waits with no limit.
            if (timeout > 0) {
                // Succeeds only once all Integer.MAX_VALUE permits are free, which means no shared
                // holder remains.
                if (!mReadWriteLock.tryAcquire(Integer.MAX_VALUE, timeout, tu)) {
                    LOGGER.warn("Timed out while waiting to acquire the exclusive lock in MvccIndex.");
                    throw new DatabaseException("Timed out while waiting to acquire the exclusive lock in MvccIndex.");
                }
            } else {
                mReadWriteLock.acquire(Integer.MAX_VALUE);
            }
        } catch (InterruptedException theE) {
            // The interruption is rethrown as an unchecked exception, and mIsExclusiveAcquired
            // stays false because the permits were not taken.
            throw new RuntimeException(theE);
        }
        // Set only after the permits are actually held, so releaseExclusiveMode releases nothing
        // unless this point was reached.
        mIsExclusiveAcquired.set(true);
    }

    /**
     * A method to acquire shared lock.
     */
    void acquireSharedMode() {
        try {
            // Takes a single permit. It blocks while an exclusive holder owns all of them.
            mReadWriteLock.acquire();
        } catch (InterruptedException theE) {
            throw new RuntimeException(theE);
        }
    }

    /**
     * A method to release write lock.
     */
    void releaseExclusiveMode() {
        // compareAndSet makes sure only one caller gives back the full permit count for a given
        // exclusive acquisition.
        if (mIsExclusiveAcquired.compareAndSet(true, false)) {
            mReadWriteLock.release(Integer.MAX_VALUE);
        }
    }

    /**
     * A method used to release shared lock.
     */
    void releaseSharedMode() {
        // Returns the single permit taken by acquireSharedMode. The caller must hold one.
        mReadWriteLock.release();
    }

    @Override
    public IndexData getData() {
        try {
            // A fresh transaction from the oracle. It lives as long as the returned data and is
            // rolled back when that data is disposed.
            Txn dataTxn = mTxnOracle.beginTransaction(false);
            MvccIndexData aIndexData = newIndexData(dataTxn);
            return new AbortingIndexData(aIndexData, dataTxn);
        } catch (IOException | IndexException theE) {
            // Both checked failure types reach the caller as a RuntimeException.
            throw new RuntimeException(theE);
        }
    }

    @Override
    public IndexData commit(IndexDataCommit theCommit,
                            Liveness theTxMonitor) throws IndexException {

        CommitResult aCommitResult = theCommit.getResult();
        // Example: with 5 added and 8 removed, updateSize is 13 and netUpdateSize is -3.
        long updateSize = aCommitResult.getAdded() + aCommitResult.getRemoved();
        long netUpdateSize = aCommitResult.getAdded() - aCommitResult.getRemoved();
        // A commit that added and removed nothing skips the whole block, including the commit's
        // metadata changes and the persist.
        if (updateSize > 0) {
            final long statsUpdates;
            final long newSize;
            // Holding the mOptions monitor keeps the read-modify-write of SIZE and
            // STATS_UPDATE_COUNT consistent across concurrent commits. onStatisticsFinish writes
            // SIZE under the same monitor.
            synchronized (mOptions) {
                statsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT) + updateSize;
                long prevSize = mOptions.get(IndexOptions.SIZE);
                // ensure the size never goes negative
                newSize = Math.max(0, prevSize + netUpdateSize);
                // The commit's metadata changes are applied first, so the modification time, size
                // and update count set below win over any matching keys they contain.
                mOptions.setAll(theCommit.getMetadataChanges());
                mOptions.set(DatabaseOptions.MODIFICATION_TIME, DateTime.now());
                mOptions.set(IndexOptions.SIZE, newSize);
                mOptions.set(IndexOptions.STATS_UPDATE_COUNT, statsUpdates);
                // Persisting while still holding the lock means the stored metadata matches the
                // values just computed.
                persistMetadata();
            }
            // Runs outside the lock, using the size and update count captured inside it.
            updateStatisticsIfNecessary(newSize, statsUpdates, theTxMonitor);
        }

        // The new data is returned whether or not any metadata was updated.
        return theCommit.getNewData();
    }

    @Override
    public IndexConnection openConnection(IsolationLevel readLevel) throws IndexException {
        assertOpen();

        // The unwrapped connection is what is tracked in mOpenConnections, so the wrapper's close
        // removes that inner instance and not itself.
        IndexConnection conn = newIndexConnection(readLevel);
        mOpenConnections.add(conn);
        return new DelegatingIndexConnection(conn) {
            @Override
            public void close() throws IndexException {
                mOpenConnections.remove(mConnection);
                super.close();
            }
        };
    }

    @Override
    protected void onStatisticsFinish(SelectivityStatistics theNewStatistics,
                                      SelectivityStatistics thePreviousStatistics,
                                      long theUpdatesSincePreviousRebuild) {
        // Only under LAST_COMMIT_WINS is the size that commit keeps up to date replaced by the
        // data size from the freshly computed statistics.
        if (mOptions.get(IndexOptions.WRITE_CONFLICT_STRATEGY) == IndexOptions.WriteConflictStrategy.LAST_COMMIT_WINS) {
            // take the size from the freshly computed statistics
            long aSize = theNewStatistics.getIndexSizeStatistics().getDataSize();
            synchronized (mOptions) {
                mOptions.set(IndexOptions.SIZE, aSize);
            }
        }
        super.onStatisticsFinish(theNewStatistics, thePreviousStatistics, theUpdatesSincePreviousRebuild);
    }

    /**
     * Returns the {@link SelectivityStatistics.Builder} of this {@link MvccIndex}, creating one from the statistics factory
     * if none is set yet.
     * @return the {@link SelectivityStatistics.Builder}
     */
    public SelectivityStatistics.Builder createStatisticsBuilder() {
        // A reference check against the sentinel. After this the factory-built builder is reused
        // on every later call.
        if (mStatisticsBuilder == SelectivityStatistics.NO_BUILDER) {
            mStatisticsBuilder = mStatisticsFactory.builder();
        }
        return mStatisticsBuilder;
    }

    @Override
    public SelectivityStatistics computeStatistics(IndexConnection idxConn,
                                                   Consumer<StatisticsUpdateEvent> theOnUpdate,
                                                   Consumer<SelectivityStatistics> theOnSuccess,
                                                   Consumer<Throwable> theOnError,
                                                   Liveness theAlive) throws IndexException {
        // The connection must be a TransactionalIndexConnection, or the cast throws
        // ClassCastException.
        return createStatisticsBuilder().build((TransactionalIndexConnection) idxConn,
                                               getStatistics(),
                                               theOnUpdate,
                                               theOnSuccess,
                                               theOnError,
                                               theAlive,
                                               getOptions());
    }

    @Override
    public void loadStatistics(Options theLoadOptions, Liveness theAlive) throws IndexException {
        // try-with-resources closes the loader whether or not load succeeds. If load throws,
        // mStats stays unchanged.
        try (SelectivityStatistics.Loader loader = mStatisticsFactory.loader()) {
            SelectivityStatistics statistics = loader.load(newIndexConnection(), getOptions(), theLoadOptions, theAlive);
            SelectivityStatistics old = mStats;
            // The new statistics are acquired before they are published and the old ones are
            // released only after the swap, so mStats always refers to an acquired instance.
            statistics.acquire();
            mStats = statistics;
            old.release();
        }
    }

    /**
     * @return the statistics factory of this index
     */
    @VisibleForTesting
    public SelectivityStatistics.Factory getStatisticsFactory() {
        return mStatisticsFactory;
    }

    /**
     * Create a {@link TransactionalIndexConnection} for this index that is bound to the
     * specified transaction.
     * @param theWriteTxn the transaction used to read the data in the new connection.
     * @param theCancel the cancellation check for the connection
     * @return the transactional connection
     * @throws IndexException if a connection cannot be opened
     */
    public abstract TransactionalIndexConnection pointInTimeConnection(Txn theWriteTxn,
                                                                       CancelCheck theCancel) throws IndexException;

    @Override
    public MvccIndexConnection<?> newIndexConnection() {
        // Connections opened without an explicit level use snapshot isolation.
        return newIndexConnection(IsolationLevel.SNAPSHOT_ISOLATION);
    }

    /**
     * Create a {@link MvccIndexConnection} for this index.
     *
     * @return the new connection
     */
    protected abstract MvccIndexConnection<?> newIndexConnection(IsolationLevel theLevel);


    /**
     * An {@link IndexData} decorator which ensures that the underlying {@link Txn}
     * is aborted when the {@link IndexData} is disposed.
     */
    private class AbortingIndexData implements MvccIndexData {

        /**
         * Receives every call except getTxn, so the wrapper only changes how disposal behaves.
         */
        private final MvccIndexData mDelegate;
        /**
         * The transaction begun in getData, which dispose rolls back.
         */
        private final Txn mTxn;

        AbortingIndexData(MvccIndexData theDelegate, Txn theTxn) {
            mDelegate = theDelegate;
            mTxn = theTxn;
        }

        @Override
        public Txn getTxn() {
            return mTxn;
        }

        @Override
        public MvccIndexData preWriteIndexData() throws IndexException {
            return mDelegate.preWriteIndexData();
        }

        @Override
        public TernaryIndex getTernaryIndex(IndexOrder theOrder) {
            return mDelegate.getTernaryIndex(theOrder);
        }

        @Override
        public BinaryIndex getBinaryIndex(IndexOrder theOrder) {
            return mDelegate.getBinaryIndex(theOrder);
        }

        @Override
        public UnaryIndex getUnaryIndex(IndexOrder theOrder) {
            return mDelegate.getUnaryIndex(theOrder);
        }

        @Override
        public IndexData getBaseData() {
            return mDelegate.getBaseData();
        }

        @Override
        public IndexStrategy getIndexStrategy() {
            return mDelegate.getIndexStrategy();
        }

        @Override
        public IndexedCollectionManager getIndexManager() throws IndexException {
            return mDelegate.getIndexManager();
        }

        @Override
        public Metadata getOptions() {
            return mDelegate.getOptions();
        }

        @Override
        public boolean isClosed() {
            return mDelegate.isClosed();
        }

        @Override
        public void close() throws IndexException {
            // Closing only closes the delegate. The transaction stays open until dispose.
            mDelegate.close();
        }

        @Override
        public void dispose() {
            // The delegate is disposed before the rollback. If the rollback fails, the delegate is
            // already disposed and the IOException is rethrown unchecked.
            mDelegate.dispose();
            try {
                mTxnOracle.rollback(mTxn);
            } catch (IOException theE) {
                throw new RuntimeException(theE);
            }
        }

        @Override
        public IndexDataCommit update(IndexWriterDataMap theUpdateData) throws IndexException {
            return mDelegate.update(theUpdateData);
        }

        @Override
        public void persist() throws IndexException {
            mDelegate.persist();
        }

        @Override
        public ContextIndex getContextIndex() {
            return mDelegate.getContextIndex();
        }

        @Override
        public Set<IndexOrder> getOrders() {
            return mDelegate.getOrders();
        }

        @Override
        public <T extends AutoDisposable> T acquire() {
            return mDelegate.acquire();
        }

        @Override
        public <T extends AutoDisposable> T tryAcquire() {
            return mDelegate.tryAcquire();
        }

        @Override
        public void release() {
            mDelegate.release();
        }

        @Override
        public int getRefCount() {
            return mDelegate.getRefCount();
        }
    }
}
