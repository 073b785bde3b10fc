/*
 * Bulk-loads quads into a newly created native database. The constructor creates the database
 * under a read-uncommitted update transaction, picks a dictionary builder and sets up an update
 * runner backed by an external sorter. Callers feed data through getMappings() and updater(), then
 * call build() once; it builds the dictionary, runs the updater, commits, wraps the result in a
 * NativeIndex, and flushes the value table and dictionary in the background while statistics are
 * computed. Four futures record the phases so that close() can wait for a build running on another
 * thread, release the runner and sorter, and roll back and vacuum the database if the build did
 * not finish.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.timer.TableData;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.dht.dictionary.DictionaryCaches;
import com.selrobex.drasator.dht.rocks.RocksDictionaryBulkLoadBuilder;
import com.selrobex.drasator.dht.rocks.RocksHashDictionary;
import com.selrobex.drasator.index.AbstractIndexBulkLoader;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrderDependency;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.StatisticsStrategy;
import com.selrobex.drasator.index.dictionary.InliningMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatistics;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.mvcc.NativeIndex;
import com.selrobex.drasator.index.mvcc.NativeOrders;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeDatabaseOptions;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.index.UnaryOrder;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.util.concurrent.Futures;
import shadow.com.google.common.google.common.util.concurrent.Uninterruptibles;
import shadow.com.google.inject.google.inject.assistedinject.Assisted;
import shadow.com.google.inject.google.inject.assistedinject.AssistedInject;

public class RocksConcurrentIndexLoader extends AbstractIndexBulkLoader implements IndexBulkLoader {

    /**
     * Write transaction that every index update goes through. build() commits it; constructor
     * failures and cleanUpAfterError() roll it back.
     */
    private final Txn updateTxn;
    private final NativeDatabase indexDb;
    private final DiskDirectory mDirectory;
    private final NativeStorageKernel mKernel;
    private final ExternalSorterFactory mSorterFactory;
    private final RocksIndexUpdateRunner mUpdateRunner;
    private final TransactionOracle mTxnOracle;
    private final MetricRegistry mMetricRegistry;
    private final MappingDictionaryBuilder mDictBuilder;
    private final KernelProcessManager mProcessManager;
    private final Liveness mAlive;

    private final RocksCharacteristicSetsStatistics.Factory mStatsFactory;

    /**
     * Together with mIndexTimer, times phases of build() for the debug summary in reportTimers().
     */
    private final Stopwatch mStatsTimer = Stopwatch.createUnstarted();
    private final Stopwatch mIndexTimer = Stopwatch.createUnstarted();

    /**
     * Completed by main Index builder
     */
    private final CompletableFuture<Long> mCommitFuture = new CompletableFuture<>();

    /**
     * Completed when the build finishes
     */
    private final CompletableFuture<Boolean> mCompleteFuture = new CompletableFuture<>();

    /**
     * Completed by the statistics computation
     */
    private final CompletableFuture<SelectivityStatistics> mStatisticsFuture = new CompletableFuture<>();

    /**
     * Completed when the value table and the dictionary are flushed
     */
    private final CompletableFuture<Object> mPersistAllDictionaryFuture = new CompletableFuture<>();

    /**
     * Claimed by compareAndSet in build() or waitTillComplete(), whichever runs first. If close()
     * claims it before any build, a later build() throws IllegalStateException.
     */
    private final AtomicBoolean mBuildStarted = new AtomicBoolean(false);
    /**
     * Set only after the dictionary flush has succeeded. close() reads it to decide whether to
     * wait and whether to delete the database.
     */
    private final AtomicBoolean mBuildFinished = new AtomicBoolean(false);
    /**
     * Makes close() run its body at most once.
     */
    private final AtomicBoolean mClosed = new AtomicBoolean(false);
    /**
     * Created on the first registerListener call; null means there are no listeners to notify.
     */
    private List<EventListener> mListeners = null;

    /**
     * Delegates with a null creation transaction, so the database is dropped, looked up and
     * created under the update transaction.
     */
    @AssistedInject
    public RocksConcurrentIndexLoader(final NativeStorageKernel theStorageKernel,
                                      final TransactionOracle txnOracle,
                                      final RocksCharacteristicSetsStatistics.Factory theStatsFactory,
                                      final DiskFile.Factory theFileFactory,
                                      final MetricRegistry theMetricRegistry,
                                      final DictionaryCaches theDictionaryCaches,
                                      final KernelProcessManager theProcessManager,
                                      @Assisted final File dbDir,
                                      @Assisted final Metadata theOptions,
                                      @Assisted final Liveness theAlive) throws IOException {
        this(theStorageKernel, txnOracle, theStatsFactory, theFileFactory, theMetricRegistry, theDictionaryCaches,
             theProcessManager, dbDir, theOptions, null, theAlive);
    }

    @AssistedInject
    public RocksConcurrentIndexLoader(final NativeStorageKernel theStorageKernel,
                                      final TransactionOracle txnOracle,
                                      final RocksCharacteristicSetsStatistics.Factory theStatsFactory,
                                      final DiskFile.Factory theFileFactory,
                                      final MetricRegistry theMetricRegistry,
                                      final DictionaryCaches theDictionaryCaches,
                                      final KernelProcessManager theProcessManager,
                                      @Assisted final File dbDir,
                                      @Assisted final Metadata theOptions,
                                      @Assisted @Nullable final Txn createTxn,
                                      @Assisted final Liveness theAlive) throws IOException {
        // mOptions, read below, comes from the superclass and is built from theOptions.
        super(theOptions, DiskOptions.defaults());
        mTxnOracle = txnOracle;
        mKernel = theStorageKernel;
        mStatsFactory = theStatsFactory;
        mMetricRegistry = theMetricRegistry;
        mDirectory = new DiskDirectory(dbDir.toPath(), theFileFactory);
        mProcessManager = theProcessManager;
        String dbName = mOptions.get(DatabaseOptions.NAME);

        // An empty or absent name fails here, before any transaction is begun.
        Preconditions.checkState(dbName != null && dbName.length() > 0);

        // Begun before the try block, so every later failure reaches the catch that rolls it back.
        this.updateTxn = txnOracle.beginTransaction(true, IsolationLevel.READ_UNCOMMITTED);
        // aRolledBack stops the catch from rolling back a second time after the existing-database
        // path. aCreated tells it that the database has to be vacuumed.
        boolean aRolledBack = false;
        boolean aCreated = false;
        try {
            // A caller-supplied transaction is used only for dropping, looking up and creating the
            // database; all updates still use updateTxn.
            final Txn aCreateTxn = createTxn != null ? createTxn : updateTxn;
            long start = System.currentTimeMillis();
            mProcessManager.getCancellationManager().registerDatabase(dbName);
            mAlive = theAlive;
            mAlive.reporter().ifPresent(r -> r.stage(IndexBulkLoader.LOADING_STAGE.PARSING.toString()));
            // first create the database
            try (NativeDatabaseOptions dbOpts = parseDbOptions(theOptions)) {
                // Without the overwrite option, an existing database is an error. If the rollback
                // fails, its IOException is wrapped and thrown instead of the DrasatorException.
                if (theOptions.get(IndexOptions.BULK_LOADER_OVERWRITE_DATA)) {
                    theStorageKernel.drop(dbName, aCreateTxn);
                }
                else if (theStorageKernel.getDatabase(dbName, aCreateTxn, mAlive) != null) {
                    aRolledBack = true;
                    try {
                        txnOracle.rollback(updateTxn);
                    }
                    catch (IOException theE) {
                        throw new RuntimeException(theE);
                    }
                    throw new DrasatorException("Cannot use a Bulk loader against an existing database without dropping it first");
                }
                // Set before createDatabase runs, so a failure inside createDatabase still leads
                // to a vacuum.
                aCreated = true;
                indexDb = theStorageKernel.createDatabase(dbName, aCreateTxn, dbOpts, mAlive);
            }
            long end = System.currentTimeMillis();
            LOGGER.debug("Created indices for db {} in {} ms", dbName, end - start);

            // The dictionary builders created below receive the caches through these options.
            mOptions.set(RocksHashDictionary.DICT_CACHES, theDictionaryCaches);
            // create the dictionary builder
            final boolean isBulkLoad = mOptions.get(IndexOptions.BULK_LOAD_DICTIONARY_MEM) > 0;

            // The bulk-load builder needs both a positive dictionary memory setting and Unsafe.
            // For example, BULK_LOAD_DICTIONARY_MEM = 0 selects RocksHashDictionary.Builder.
            final MappingDictionaryBuilder aBuilder = isBulkLoad && UnsafeUtil.UNSAFE_AVAILABLE
                                                      ? new RocksDictionaryBulkLoadBuilder(indexDb, mDirectory, mOptions, theAlive)
                                                      : new RocksHashDictionary.Builder(indexDb, mDirectory, mOptions);

            // With canonical literals, the chosen builder is wrapped rather than replaced.
            mDictBuilder = mOptions.is(IndexOptions.CANONICAL_LITERALS)
                           ? new InliningMappingDictionary.Builder(aBuilder, mOptions)
                           : aBuilder;

            // sorter for index entries
            mSorterFactory = new ExternalSorterFactory(mDirectory, mOptions);

            // The progress reporter is optional; null is passed when the liveness has none.
            mUpdateRunner = new RocksIndexUpdateRunner(indexDb, updateTxn, false, false, mOptions, mSorterFactory,
                                                       mDirectory.toString(), theAlive,
                                                       theAlive.reporter().orElse(null));
            // free some memory
            indexDb.dictionary().cleanupBlockCache();
        }
        catch (Throwable theT) {
            // Catches any Throwable and rethrows the original. IOExceptions raised during rollback
            // or vacuum are attached to it as suppressed exceptions.
            try {
                if (!aRolledBack) {
                    txnOracle.rollback(updateTxn);
                }
                if (aCreated) {
                    theStorageKernel.vacuumDatabaseNoLock(dbName, updateTxn, true, CancelCheck.DUMMY);
                }
            }
            catch (IOException theE) {
                theT.addSuppressed(theE);
            }
            throw theT;
        }
    }

    @Override
    public CancelCheck getCancelCheck() {
        return mAlive;
    }

    @Override
    public MappingDictionaryBuilder getMappings() {
        return mDictBuilder;
    }

    @Override
    public IndexUpdater<Quad> updater() {
        return mUpdateRunner.getUpdater();
    }

    /**
     * Rolls back the update transaction and vacuums the database. IO failures are only logged,
     * because this runs from close().
     */
    private void cleanUpAfterError() {
        try {
            mTxnOracle.rollback(updateTxn);
            // A liveness that is already cancelled is not handed to the vacuum; CancelCheck.DUMMY
            // takes its place.
            mKernel.vacuumDatabaseNoLock(indexDb.name(), updateTxn, true, mAlive.isCancelled() ? CancelCheck.DUMMY : mAlive);
        }
        catch (IOException e) {
            LOGGER.warn("Unexpected IO error while cleaning up after a cancelled index creation", e);
        }
    }

    /**
     * Called from close() when no finished build has been recorded. If the flag flips here, no
     * build ever started, so there is nothing to wait for, and build() is now blocked. Otherwise
     * it waits on the futures, each of which build() completes on every exit path after its start
     * check.
     */
    private void waitTillComplete() {
        // we'll be waiting if we can't switch the flag, i.e. the build has started
        if (!mBuildStarted.compareAndSet(false, true)) {
            waitSilently(mCommitFuture);
            waitSilently(mStatisticsFuture);
            waitSilently(mPersistAllDictionaryFuture);
            // wait for complete
            waitSilently(mCompleteFuture);
        }
    }

    /**
     * Only completion matters here, so a future that failed with ExecutionException counts as
     * done.
     */
    private void waitSilently(final Future<?> theFuture) {
        try {
            Uninterruptibles.getUninterruptibly(theFuture);
        }
        catch (ExecutionException e) {
            // ignore
        }
    }

    /**
     * One-shot: the first caller claims mBuildStarted; any later call, or any call after close(),
     * is rejected.
     */
    @Override
    public Index build() throws IndexException {

        if (!mBuildStarted.compareAndSet(false, true)) {
            throw new IllegalStateException("Index build process has already started");
        }

        final NativeIndex index;

        // Captured before the try so that the error log and messages can name the database.
        final String theName = indexDb.name();
        try {

            if (mAlive.reporter().isPresent()) {
                mAlive.reporter().get().stage(IndexBulkLoader.LOADING_STAGE.INDEXING.toString());
            }
            LOGGER.debug("Building index after parsing is completed");

            // Parsing ends when build() starts, so the load timer stops here.
            mLoadTimer.stop();

            // A positive dictionary memory setting builds the dictionary on an executor thread.
            // Otherwise it is built synchronously on this thread.
            final boolean isBulkLoad = mOptions.get(IndexOptions.BULK_LOAD_DICTIONARY_MEM) > 0;

            // the dictionary has to be waited for below
            Future<MappingDictionary> aDictionary = null;

            // Streaming statistics builder
            SelectivityStatistics.Builder aStreamingStatsBuilder = null;

            // Only the Sync strategy gathers statistics while the index is being built; for other
            // strategies the builder stays null.
            if (mOptions.get(IndexOptions.STATISTICS_ON_DB_CREATION) == StatisticsStrategy.Sync) {
                aStreamingStatsBuilder = mStatsFactory.builder();
            }

            final long aSize;

            try {
                // Cancellation is checked before the dictionary build starts.
                mAlive.check();
                if (isBulkLoad) {
                    // build the dictionary in the background
                    aDictionary = DrasatorExecutor.execute(mDictBuilder::build);
                }
                else {
                    // build the dictionary right away
                    aDictionary = Futures.immediateFuture(mDictBuilder.build());
                    // free some memory
                    indexDb.dictionary().cleanupBlockCache();
                }
                // free some memory
                indexDb.dictionary().cleanupBlockCache();

                notifyListeners(IndexBulkLoader.IndexBulkLoadingEvent.DictionaryBuilt);

                if (aStreamingStatsBuilder != null) {
                    // Registered as a runner listener before run(), so that it sees every update.
                    aStreamingStatsBuilder.startStreamingBuild(mOptions, mUpdateRunner::addListener);
                }

                mIndexTimer.start();

                // run() sorts and writes the pending updates and returns the resulting size, which
                // becomes the value of mCommitFuture.
                aSize = mUpdateRunner.run(null);
                mCommitFuture.complete(aSize);

                notifyListeners(IndexBulkLoader.IndexBulkLoadingEvent.IndexBuilt);

                assertSizeLimit(aSize);
            }
            catch (Throwable ie) {
                // On failure, a background dictionary build is awaited before throwing. The lambda
                // is an AutoCloseable whose close() calls get(), and any exception from get() is
                // suppressed onto ie.
                if (aDictionary != null) {
                    final Future<MappingDictionary> finalADictionary = aDictionary;
                    AutoCloser.close(ie::addSuppressed, () -> finalADictionary.get());
                }

                // Completing these futures lets a concurrent close() stop waiting.
                mCommitFuture.completeExceptionally(ie);
                mStatisticsFuture.complete(null);

                notifyListeners(IndexBulkLoader.IndexBulkLoadingEvent.IndexingError);
                // throwIndexException never returns; the throw here only satisfies the compiler.
                throw throwIndexException(ie);
            }

            try {

                LOGGER.trace("Committing bulk loading transaction for {}", theName);

                // After the commit the data is durable in the transaction. A cancellation at the
                // check below still leaves mBuildFinished false, so close() deletes the database.
                mTxnOracle.commit(updateTxn);
                mIndexTimer.stop();

                mAlive.check();

                // we are sending the mapping down to the index now
                mOptions.set(DatabaseOptions.NAME, theName);
                // aDictionary.get() blocks until a background dictionary build has finished.
                final NativeIndex aIndex = new NativeIndex(theName, new IndexMetadata(4L, mOptions), aSize,
                                                           aDictionary.get(), mKernel, mStatsFactory, aStreamingStatsBuilder,
                                                           mTxnOracle, mMetricRegistry, mDirectory, mProcessManager);

                // we are now flushing all dictionaries to disk in the background while we compute statistics
                final Future<?> aPersistAllDictionaryFuture = DrasatorExecutor.execute(() -> {
                    // - value table
                    mAlive.check();
                    indexDb.valueTable().flush();
                    // - dictionary
                    mAlive.check();
                    indexDb.dictionary().flush();
                });

                mStatsTimer.start();
                // Never throws for statistics failures; they are recorded in mStatisticsFuture and
                // the build continues.
                computeStatisticsIfNeeded(aIndex);
                mStatsTimer.stop();

                try {
                    // ensure dict persisted
                    mPersistAllDictionaryFuture.complete(aPersistAllDictionaryFuture.get());
                }
                catch (Throwable t) {
                    // close the index and rethrow
                    AutoCloser.close(t::addSuppressed, aIndex);
                    mPersistAllDictionaryFuture.completeExceptionally(t);
                    throw t;
                }

                mTotalTimer.stop();

                reportTimers(aIndex);

                // From here on, close() skips both the wait and the cleanup.
                mBuildFinished.set(true);

                index = aIndex;
            }
            catch (Throwable t) {
                throw throwIndexException(t);
            }
        }
        catch (Throwable t) {
            LOGGER.warn("Error while loading rocksdb index: " + theName, theName, t);
            // Every future is completed (failed or null) so that waitTillComplete() in close()
            // cannot hang.
            mCommitFuture.completeExceptionally(t);
            mStatisticsFuture.complete(null);
            mPersistAllDictionaryFuture.complete(null);
            throw t;
        }
        finally {
            // completed !
            mCompleteFuture.complete(true);
        }

        return index;
    }

    /**
     * Sync computes statistics through a point-in-time connection on the update transaction; a
     * failure is logged and recorded, not rethrown. Async starts a background update and records
     * empty statistics. Any other strategy records empty statistics.
     */
    private void computeStatisticsIfNeeded(NativeIndex theIndex) {
        switch (mOptions.get(IndexOptions.STATISTICS_ON_DB_CREATION)) {
            case Sync:
                if (mAlive.reporter().isPresent()) {
                    mAlive.reporter().get().stage(IndexBulkLoader.LOADING_STAGE.STATISTICS.toString());
                }
                try (IndexConnection conn = theIndex.pointInTimeConnection(updateTxn, mAlive)) {
                    mStatisticsFuture.complete(theIndex.updateStatisticsSyncAndThrow(conn, mAlive));
                    notifyListeners(IndexBulkLoader.IndexBulkLoadingEvent.StatisticsComputed);
                }
                catch (Throwable e) {
                    mStatisticsFuture.completeExceptionally(e);
                    notifyListeners(IndexBulkLoader.IndexBulkLoadingEvent.StatisticsError);
                    LOGGER.error("Statistics computation failed during database " + theIndex.getName() + " creation", e);
                }
                break;
            case Async:
                try {
                    theIndex.updateStatisticsAsync();
                    mStatisticsFuture.complete(SelectivityStatistics.empty());
                }
                catch (Throwable e) {
                    mStatisticsFuture.completeExceptionally(e);
                }
                break;
            default:
                mStatisticsFuture.complete(SelectivityStatistics.empty());
                break;
        }
    }

    /**
     * Always throws; the declared return type lets callers write "throw throwIndexException(e)".
     * An IndexException passes through unchanged, a CancellationException gets a cancellation
     * message, and anything else is wrapped.
     */
    private IndexException throwIndexException(final Throwable e) throws IndexException {

        if (e instanceof IndexException) {
            throw (IndexException) e;
        }
        if (e instanceof CancellationException) {
            throw new IndexException("Index loading for " + indexDb.name() + " was cancelled", e);
        }
        throw new IndexException("Exception during index bulk loading for " + indexDb.name(), e);
    }

    private void notifyListeners(final IndexBulkLoadingEvent theEvent) {
        if (mListeners != null) {
            mListeners.forEach(l -> l.onEvent(theEvent));
        }
    }

    /**
     * Listeners are kept in registration order and notified in that order.
     */
    @Override
    public void registerListener(EventListener theListener) {
        if (mListeners == null) {
            mListeners = Lists.newArrayList();
        }
        mListeners.add(theListener);
    }

    @VisibleForTesting
    public NativeDatabase getDatabase() {
        return indexDb;
    }

    /**
     * Only builds and logs the summary table when debug logging is enabled.
     */
    private void reportTimers(final Index theIndex) {
        if (LOGGER.isDebugEnabled()) {
            final long aTripleCount = theIndex.size();
            LOGGER.debug("Memory after statistics {}", Memory.heapUsage());
            NumberFormat aNumberFormat = NumberFormat.getNumberInstance();
            LOGGER.debug("Loading completed");
            LOGGER.debug("  Triples: " + aNumberFormat.format(aTripleCount));
            LOGGER.debug("  Time: " + mTotalTimer);
            LOGGER.debug("  Resources: " + aNumberFormat.format(theIndex.getMappings().size()));

            LinkedHashMap<String, Object> mLoadInfo = new LinkedHashMap<>();
            mLoadInfo.put("Size", Numbers.readable(aTripleCount));
            mLoadInfo.put("Dict Size", Numbers.readable(theIndex.getMappings().size()));
            mLoadInfo.put("Index Strategy", theIndex.getOptions().get(IndexOptions.INDEX_STRATEGY));
            mLoadInfo.put("JVM Memory", Memory.readable(Memory.max()));
            mLoadInfo.put("Used Memory", Memory.readable(Memory.used()));
            mLoadInfo.put("Load time", format(mLoadTimer));
            mLoadInfo.put("Statistics time", format(mStatsTimer));
            mLoadInfo.put("Total time", format(mTotalTimer));
            mLoadInfo.put("Load TPS", tps(aTripleCount, mLoadTimer));
            mLoadInfo.put("Statistics TPS", tps(aTripleCount, mStatsTimer));
            mLoadInfo.put("Total TPS", tps(aTripleCount, mTotalTimer));

            final TableData aSummaryTable = new TableData(Lists.newArrayList(mLoadInfo.keySet()));
            aSummaryTable.add(Lists.newArrayList(mLoadInfo.values()));
            LOGGER.debug("Load summary:\n" + aSummaryTable);
        }
    }

    private static String format(final Stopwatch w) {
        return DurationFormat.LONG.format(w.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Triples per millisecond equal thousands per second, hence the K suffix. For example,
     * 2,000,000 triples in 4000 ms gives 500.0K. Zero elapsed time prints 0.0K instead of dividing
     * by zero.
     */
    private static String tps(final long aTripleCount, final Stopwatch w) {
        long ms = w.elapsed(TimeUnit.MILLISECONDS);
        return String.format("%1.1fK", (ms == 0 ? 0 : (float) aTripleCount / ms));
    }

    /**
     * Each group in the index strategy becomes one native index dependency. It always has a
     * ternary order; the binary and unary orders are passed as null when absent; a flag records
     * whether a context is present.
     */
    private NativeDatabaseOptions parseDbOptions(final Metadata theOptions) {

        final IndexStrategy idxStrategy = theOptions.get(IndexOptions.INDEX_STRATEGY);

        NativeDatabaseOptions dbOpts = NativeDatabaseOptions.create();

        if (idxStrategy != null) {
            Iterator iterator = idxStrategy.getGroups().iterator();
            while (iterator.hasNext()) {
                IndexOrderDependency idxDep = (IndexOrderDependency) iterator.next();
                TernaryOrder tOrder = NativeOrders.nativeTernaryOrder(idxDep.ternary());
                BinaryOrder bOrder = null;
                UnaryOrder uOrder = null;

                IndexOrder binary = idxDep.binary();
                if (binary != null) {
                    bOrder = NativeOrders.nativeBinaryOrder(binary);
                }
                IndexOrder unary = idxDep.unary();
                if (unary != null) {
                    uOrder = NativeOrders.nativeUnaryOrder(unary);
                }

                boolean hasCtx = idxDep.context() != null;

                // The result of withIndexDependency is reassigned, so each group builds on the
                // options returned for the previous one.
                dbOpts = dbOpts.withIndexDependency(tOrder, bOrder, uOrder, hasCtx);
            }
        }
        dbOpts.withCompression(theOptions.get(IndexOptions.COMPRESSION).value());
        dbOpts.setForceWriteConflictChecking(theOptions.get(IndexOptions.WRITE_CONFLICT_STRATEGY).forcesWriteConflictChecking());
        dbOpts.withWALEnabled(theOptions.get(IndexOptions.WAL_ENABLED));
        return dbOpts;
    }

    /**
     * Waits for an unfinished build, then closes the runner and the sorter. In the finally block,
     * the database is rolled back and vacuumed unless mBuildFinished is set. If close() runs
     * before build(), nothing is waited for and the new database is deleted.
     */
    @Override
    public void close() {
        if (!mClosed.compareAndSet(false, true)) {
            return;
        }
        try {
            if (!mBuildFinished.get()) {
                waitTillComplete();
            }
        }
        finally {
            AutoCloser.close(mUpdateRunner,
                             mSorterFactory,
                             () -> {
                                 // if the build did not finish, delete the index
                                 if (!mBuildFinished.get()) {
                                     cleanUpAfterError();
                                 }
                             });
        }
    }
}
