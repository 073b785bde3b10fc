/*
 * Base for an index that holds filtered option metadata, a mapping dictionary, a plan cache and
 * the current selectivity statistics. Statistics are recomputed either synchronously or in the
 * background, and an atomic flag allows one run at a time. Each new statistics object is acquired
 * before it is published in the volatile mStats, and onStatisticsFinish records the update count
 * that is left, clears the plan cache and releases the previous object. Connections handed out by
 * openConnection are tracked in a concurrent queue until they close. Metadata is written under the
 * mOptions lock by a writer created on first use. close waits for a running background computation
 * before it disposes the dictionary, the statistics and the writer.
 */
package com.selrobex.drasator.index;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Options;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.impl.DelegatingIndexConnection;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.io.IndexMetadataWriter;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.StatisticsUpdateEvent;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.cache.SimplePlanCache;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Queues;

import static java.lang.Math.abs;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static shadow.com.google.common.google.common.util.concurrent.Uninterruptibles.getUninterruptibly;

public abstract class AbstractIndex implements Index {
    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndex.class);
    /**
     * Volatile so readers see the latest swap without locking. Each installed instance was
     * acquired first and is released once it is replaced or disposed on close.
     */
    protected volatile SelectivityStatistics mStats = SelectivityStatistics.empty();

    protected final MappingDictionary mDict;

    private final IndexMetadata mMetadata;

    protected final Metadata mOptions;

    /**
     * Immutable form of the options, returned by getOptions; all changes go through mOptions.
     */
    private final Metadata mReadOnlyOptions;

    /**
     * Set by tryBeginStatistics and cleared when a run ends, so at most one synchronous or
     * asynchronous computation is active.
     */
    private final AtomicBoolean mStatisticsUpdating = new AtomicBoolean(false);

    /**
     * Starts out completed, so waitForStatistics in close returns at once when no background run
     * was ever started.
     */
    protected CompletableFuture<SelectivityStatistics> mAsyncStatsUpdateTask = completedFuture(SelectivityStatistics.empty());

    /**
     * Concurrent queue, so connections can register and unregister from different threads without
     * a lock.
     */
    protected final Queue<IndexConnection> mOpenConnections;

    private volatile boolean isClosed = false;

    private final PlanCache mPlanCache;

    private IndexMetadataWriter mMetadataWriter;

    private final NGChangeListeners mNGChangeListeners;

    private final KernelProcessManager mProcessManager;

    /**
     * Create the index
     *
     * @param theMetadata the index metadata
     */
    protected AbstractIndex(IndexMetadata theMetadata, MappingDictionary theDict, MetricRegistry theMetricsRegistry, KernelProcessManager theProcessManager, long indexSize) {
        mMetadata = theMetadata;
        mOptions = mMetadata.getOptions();
        mReadOnlyOptions = mOptions.immutable();
        // SIZE is written into the mutable options before the filter below is applied.
        mOptions.set(IndexOptions.SIZE, indexSize);

        mOpenConnections = Queues.newConcurrentLinkedQueue();

        mDict = theDict;

        mPlanCache = new SimplePlanCache(mOptions.get(DatabaseOptions.NAME), theMetricsRegistry);

        mNGChangeListeners = new NGChangeListeners();

        mProcessManager = theProcessManager;

        // Removes every option that is not an index option, so only index-level properties stay in
        // mOptions and reach the metadata file.
        Iterables.removeIf(mOptions, theOption -> !theOption.isIndex());

        Disposables.markCreated(this);
    }

    /**
     * Get the number of open connections.
     * <p>
     * For testing.
     *
     * @return  the number of open connections
     */
    @VisibleForTesting
    public int numOpenConnections() {
        return mOpenConnections.size();
    }

    @Override
    public Metadata getOptions() {
        return mReadOnlyOptions;
    }

    @Override
    public void updateMetadata(final Metadata theMetadata) throws IndexException {
        assertOpen();

        // Persists only if at least one property is not temporary. An empty or all-temporary
        // update stays in memory.
        boolean aPersist = !Iterables.all(theMetadata, MetaProperty::isTemporary);

        // The same lock that persistMetadata holds, so a write never sees a half-applied setAll.
        synchronized (mOptions) {
            mOptions.setAll(theMetadata);

            if (aPersist) {
                persistMetadata();
            }
        }
    }

    @VisibleForTesting
    public boolean isStatisticsUpdating() {
        return mStatisticsUpdating.get();
    }

    private boolean tryBeginStatistics() {
        return mStatisticsUpdating.compareAndSet(false, true);
    }

    /**
     * Update the statistics, if necessary; {@link IndexOptions#STATS_UPDATE_RATIO}
     *
     * @param theNewSize        the new size of the index
     * @param theStatsUpdateCount the number of updates since the last statistics
     * @param theTxMonitor the parent transaction monitor
     */
    protected void updateStatisticsIfNecessary(final long theNewSize, long theStatsUpdateCount, Liveness theTxMonitor) {
        // No work is done after close or when automatic updates are turned off.
        if (isClosed || !mOptions.is(IndexOptions.AUTO_STATS_UPDATE)) {
            return;
        }

        // don't trigger another statistics update, if one is already running
        if (isStatisticsUpdating()) {
            return;
        }

        if (theNewSize < mOptions.get(IndexOptions.STATS_UPDATE_DB_MIN_SIZE)) {
            return;
        }

        double aAutoUpdateRatio = mOptions.get(IndexOptions.STATS_UPDATE_RATIO);
        double aBlockingUpdateRatio = mOptions.get(IndexOptions.STATS_UPDATE_BLOCKING_RATIO);

        // total should be the absolute difference between total and the number of triples already
        // added as of the last auto stats computation
        final double aCurrUpdateRatio = theStatsUpdateCount / ((double) abs(theNewSize - theStatsUpdateCount));

        // A blocking ratio of 0 or less turns off the synchronous path. This branch is checked
        // first, so it wins when both thresholds are crossed: with auto 0.1 and blocking 0.5, a
        // ratio of 0.111 goes async and 0.6 goes sync.
        if (aBlockingUpdateRatio > 0 && aCurrUpdateRatio >= aBlockingUpdateRatio) {
            // we've now withheld sufficient updates to trigger a synchronous statistics computation
            updateStatisticsSync(theTxMonitor);
        } else if (aCurrUpdateRatio >= aAutoUpdateRatio) {
            LOGGER.debug("Background statistics computation starting (Estimated database size: {} Triples updated since last computation: {})", Numbers.readable(theNewSize), Numbers.readable(theStatsUpdateCount));
            updateStatisticsAsync();
        }
    }

    /**
     * Opens its own connection and a statistics monitor that is a child of theAlive, and closes
     * both. Every error is logged and swallowed, including the one thrown when another update is
     * already running.
     */
    public void updateStatisticsSync(Liveness theAlive) {
        assertOpen();
        try (IndexConnection conn = newIndexConnection();
             ProcessMonitor statsMonitor = mProcessManager.create(ProcessType.Statistics).parent(theAlive).build()) {
            updateStatisticsSyncAndThrow(conn, statsMonitor);
        } catch (Throwable e) {
            LOGGER.warn("Error computing statistics", e);
        }
    }

    /**
     * The count is read before the computation starts, so updates made during the run stay counted
     * afterwards. get() blocks until the computation finishes, and the finally block clears the
     * flag even when it fails.
     */
    public SelectivityStatistics updateStatisticsSyncAndThrow(IndexConnection conn, Liveness theAlive) throws Exception {
        if (!tryBeginStatistics()) {
            throw new IllegalStateException("Another statistics update is in progress");
        }

        try {
            LOGGER.debug("Synchronous statistics re-computation for {}", getName());

            long aStatsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT);
            final SelectivityStatistics aOldStatistics = mStats;
            final SelectivityStatistics aStatistics = computeStatistics(conn, theAlive).get();

            // Acquired before publishing; the old object is released in onStatisticsFinish.
            aStatistics.acquire();
            mStats = aStatistics;

            onStatisticsFinish(mStats, aOldStatistics, aStatsUpdates);
        } finally {
            mStatisticsUpdating.set(false);
        }

        return mStats;
    }

    /**
     * Returns silently when the index is closed or a run is already active. From here on, the flag
     * is cleared when aStatisticsFuture completes.
     */
    public void updateStatisticsAsync() {
        if (isClosed() || !tryBeginStatistics())
            return;

        try {
            final ProcessMonitor statsMonitor = mProcessManager.createMonitor(ProcessType.Statistics,
                    null, getName(), null);
            long aStatsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT);
            LOGGER.debug("Asynchronous statistics re-computation for {}", getName());

            final SelectivityStatistics aOldStatistics = mStats;
            final IndexConnection idxConn = newIndexConnection();
            CompletableFuture<SelectivityStatistics> aStatisticsFuture = new CompletableFuture<>();
            // The stored task is the dependent whenComplete stage, so close, which waits on it,
            // also waits until the flag has been cleared.
            mAsyncStatsUpdateTask = aStatisticsFuture.whenComplete((s, error) -> mStatisticsUpdating.set(false));

            final SelectivityStatistics aStatistics = computeStatistics(idxConn, theEvent -> {
                // When characteristic sets or property statistics change, cached plans are dropped
                // so later queries are planned again.
                switch (theEvent) {
                    case CharacteristicSets:
                    case PropertyStatistics:
                        getPlanCache().clear();
                }
            }, theStats -> {
                // Success path: finish the bookkeeping, then close the connection and monitor and
                // complete the future with the new statistics.
                onStatisticsFinish(theStats, aOldStatistics, aStatsUpdates);

                AutoCloser.close(
                        () -> {
                            aStatisticsFuture.complete(theStats);
                        },
                        idxConn,
                        statsMonitor);
            }, theError -> {
                LOGGER.warn("Error computing statistics asynchronously", theError);

                AutoCloser.close(
                        () -> {
                            aStatisticsFuture.completeExceptionally(theError);
                        },
                        idxConn,
                        statsMonitor);

                // Uses the same lock as the publishing block below, so restoring the old
                // statistics and publishing the new ones cannot interleave.
                synchronized (aStatisticsFuture) {
                    // delete the statistics just computed
                    SelectivityStatistics unfinished = mStats;
                    // The unfinished statistics were already published, so the old ones are put
                    // back and the unfinished ones released.
                    if (unfinished != aOldStatistics) {
                        // fall back to the old ones
                        mStats = aOldStatistics;
                        // and release the unfinished stats
                        unfinished.release();
                    }
                }
            }, statsMonitor);

            // Published while the computation may still be running; the error callback puts the
            // old statistics back, and nothing is published once the computation has failed.
            synchronized (aStatisticsFuture) {
                if (!aStatisticsFuture.isCompletedExceptionally()) {
                    // This acquire is balanced by the release in onStatisticsFinish, or in the
                    // error callback if the run fails later.
                    aStatistics.acquire();
                    mStats = aStatistics;
                }
            }
        } catch (Throwable e) {
            // A failure while starting the run ends up here. If it happens before the new task is
            // stored, completeExceptionally targets the earlier, already completed future and has
            // no effect.
            mStatisticsUpdating.set(false);
            mAsyncStatsUpdateTask.completeExceptionally(e);
            LOGGER.warn("Error computing statistics", e);
        }
    }

    /**
     * Example: if the count was 1,000 when the run started and is 1,200 now, 200 is stored as the
     * new count. A metadata failure is only logged, and the previous statistics are still
     * released.
     */
    protected void onStatisticsFinish(SelectivityStatistics theNewStatistics, SelectivityStatistics thePreviousStatistics, long theUpdatesSincePreviousRebuild) {
        try {
            // update our statistics update metadata info
            long aNewStatsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT);

            // the number of updates that were not processed for a new statistics computation
            long aUnprocessedStatsUpdates = aNewStatsUpdates - theUpdatesSincePreviousRebuild;

            updateMetadata(Metadata.of(IndexOptions.STATS_UPDATE_COUNT, aUnprocessedStatsUpdates));

            getPlanCache().clear();
        } catch (Exception ie) {
            // ignore this, not really a problem
            LOGGER.warn("Error updating metadata after recomputing statistics", ie);
        }

        LOGGER.debug("Statistics for {} finished successfully, releasing the previous one", getName());
        thePreviousStatistics.release();
    }

    public abstract SelectivityStatistics computeStatistics(final IndexConnection theConnection,
            Consumer<StatisticsUpdateEvent> theEventConsumer, Consumer<SelectivityStatistics> theStatsConsumer, Consumer<Throwable> theErrorConsumer, final Liveness theAlive) throws IndexException;

    /**
     * Compute the statistics for this index using the specified connection, and do so asynchronously.
     *
     * @param theIndexConnection the connection to use to compute the statistics
     * @param theAlive the parent transaction monitor, or an inactive monitor if not attached to
     *                 a transaction
     * @return the future representing the completion of the statistics
     * @throws IndexException
     */
    public Future<SelectivityStatistics> computeStatistics(final IndexConnection theIndexConnection, final Liveness theAlive) throws IndexException {
        final CompletableFuture<SelectivityStatistics> aFuture = new CompletableFuture<>();
        // Adapts the callback form into a future: events are ignored, and the future completes
        // with the result or with the error.
        computeStatistics(theIndexConnection, theEvent -> {}, aFuture::complete, aFuture::completeExceptionally, theAlive);

        return aFuture;
    }

    /**
     * Load the statistics for the index using the specified statistics options.
     *
     * @param theOptions    the options for constructing the statistics
     * @param theAlive      the parent transaction monitor, or an inactive monitor if not attached to a transaction
     * @throws IndexException
     */
    protected abstract void loadStatistics(final Options theOptions, final Liveness theAlive) throws IndexException;

    @Override
    public MappingDictionary getMappings() {
        return mDict;
    }

    @Override
    public void optimize(Metadata options, Liveness theAlive) throws IndexException {
        if (isClosed()) {
            return;
        }

        optimizeInternal(options, theAlive);

        // Statistics are recomputed synchronously after the optimization only when
        // OPTIMIZE_STATISTICS is set.
        if (options.is(IndexOptions.OPTIMIZE_STATISTICS)) {
            updateStatisticsSync(theAlive);
        }
    }

    /**
     * Optimize the index
     *
     * @param theOptions the index optimization options
     * @param theAlive the parent transaction monitor
     *
     * @throws IndexException
     */
    protected abstract void optimizeInternal(final Metadata theOptions, final Liveness theAlive) throws IndexException;

    /**
     * Check if the index is open
     *
     * @throws IllegalStateException
     */
    protected void assertOpen() {
        if (isClosed) {
            throw new IllegalStateException("Closed: " + this);
        }
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Synchronized, and a second close returns early. The flag is set first so that new async runs
     * and automatic updates stop. The wait for a running computation comes before the dictionary
     * and statistics are disposed, and the statistics are then reset to the empty instance.
     */
    @Override
    public synchronized void close() throws IndexException {
        if (isClosed()) {
            return;
        }

        LOGGER.debug("Closing {}", this);
        isClosed = true;
        Disposables.markReleased(this);
        AutoCloser.close(this::waitForStatistics,
              mDict::dispose,
              mStats::dispose,
              mMetadataWriter);
        mStats = SelectivityStatistics.empty();
    }

    /**
     * Waits even when the thread is interrupted. A failed run is only logged, so close continues.
     */
    private void waitForStatistics() {
        try {
            // wait for a running asynchronous statistics computation to finish
            getUninterruptibly(mAsyncStatsUpdateTask);
        } catch (ExecutionException e) {
            LOGGER.debug("Error while waiting for the statistics to finish", e);
        }
    }

    @Override
    public SelectivityStatistics getStatistics() {
        return mStats;
    }

    @Override
    public final PlanCache getPlanCache() {
        return mPlanCache;
    }

    @Override
    public IndexState getState() {
        assertOpen();

        return newIndexState();
    }

    protected abstract IndexState newIndexState();

    protected abstract void closeIndexState(@Nullable IndexState theState);

    @Override
	public final IndexConnection openConnection() {
        assertOpen();

        // Wrapped so the connection counts in mOpenConnections. Connections opened directly
        // through newIndexConnection, as the statistics code does, are not tracked.
        IndexConnection aConnection = newIndexConnection();

        return new CleaningIndexConnection(aConnection);
    }

    protected abstract IndexConnection newIndexConnection();

    /**
     * Registers itself on construction and unregisters before it delegates close.
     */
    public class CleaningIndexConnection extends DelegatingIndexConnection {

        CleaningIndexConnection(IndexConnection theConn) {
            super(theConn);

            mOpenConnections.add(this);
        }

        @Override
        public void close() throws IndexException {
            mOpenConnections.remove(this);

            super.close();
        }
    }

    @Override
    public String toString() {
        return "Index(" + getName() + ")";
    }

    /**
     * Persist the mappings, data and metadata of the index concurrently.
     *
     * @param theData the index data
     * @throws IndexException
     */
    protected void persist(IndexData theData) throws IndexException {
        try {
            // Runs the mappings, data and metadata writes side by side, and any exception from the
            // group is wrapped in an IndexException.
            ExecutionGroup.concurrent(DrasatorExecutor.get())
                          .add(() -> {
                              getMappings().persist();
                              return null;
                          })
                          .add(() -> {
                              theData.persist();
                              return null;
                          })
                          .add(() -> {
                              persistMetadata();
                              return null;
                          })
                          .executeAndWait();
        } catch (Exception e) {
            throw new IndexException(e);
        }
    }

    /**
     * Get the metadata for the index
     *
     * @return the metadata
     */
    protected final IndexMetadata getMetadata() {
        return mMetadata;
    }

    @Override
    public long getVersion() {
        return mMetadata.getIndexFormatVersion();
    }

    @Override
    public long estimateDiskSize() throws IOException {
        // Always 0 at this level.
        return 0L;
    }

    protected void persistMetadata() throws IndexException {
        try {
            // The writer is created on the first persist, reused afterwards, and closed in close.
            if (mMetadataWriter == null) {
                mMetadataWriter = IndexMetadata.getWriter(getMetadataFile());
            }

            // Holding the options lock keeps updateMetadata from changing options in the middle of
            // the write.
            synchronized(mOptions) {
                mMetadataWriter.write(getMetadata());
            }
        }
        catch (IOException e) {
            throw new IndexException("Error saving index metadata for " + this + " in " + getMetadataFile().toAbsolutePath(), e);
        }
    }

    private Path getMetadataFile() {
        // The metadata file is named index.metadata and sits directly in the index location.
        return getLocation().resolve("index.metadata");
    }

    @Override
    public NGChangeListeners getNGChangeListeners() {
        return mNGChangeListeners;
    }
}
