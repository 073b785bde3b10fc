/*
 * Ties an MVCC index to one named database in the native storage kernel. Per-transaction data
 * views are built from the kernel's database and all share one single-context value cache created
 * here. That cache is sized by a system property, or disabled when the size is zero or less.
 * Optimisation runs dictionary vacuuming, index vacuuming and compaction in one transaction,
 * partly on the daemon executor, and commits only when no step failed, otherwise rolling back.
 * Size estimates and statistics each open a short transaction and commit it when done.
 */
package com.selrobex.drasator.index.mvcc;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.util.concurrent.DaemonExecutor;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.ActiveTransactionSet;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.dht.dictionary.AbstractValueFile;
import com.selrobex.drasator.dht.dictionary.DictionaryListener;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatistics;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.protocols.http.admin.MetadataOptions;
import com.drasator.starrocks.NativeDictionaryListener;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.ProgressException;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.mutable.MutableInt;

public final class NativeIndex extends MvccIndex {

    /**
     * Entry count of the shared single-context cache. A value of 0 or less selects the disabled
     * cache in the constructor.
     */
    private static final int VALUE_CACHE_SIZE = SystemUtil.getPropertyAsInt("com.drasator.index.value.cache", 128);

    /**
     * Global switch: dictionary vacuuming runs only when this property and the
     * OPTIMIZE_VACUUM_DICTIONARY option are both true.
     */
    private static final boolean DICTIONARY_VACUUMING = SystemUtil.getPropertyAsBoolean("com.drasator.index.dictionary.vacuum", true);

    private final Directory mDirectory;
    private final String mDbName;

    private final NativeStorageKernel indexKernel;

    /**
     * One instance is handed to every NativeIndexData built here, so all views of this index share
     * cached single-context answers.
     */
    private final MvccValueCache<Long> singleContextCache;

    public NativeIndex(String dbName, IndexMetadata theMetadata, long theSize, MappingDictionary theDict,
                       NativeStorageKernel theIndexKernel, RocksCharacteristicSetsStatistics.Factory theStatsFactory, SelectivityStatistics.Builder theStreamingStatsBuilder, TransactionOracle theTxnOracle,
                       MetricRegistry theMetricRegistry, Directory theDirectory, KernelProcessManager theProcessManager) throws IndexException {
        super(theMetadata, theSize, theDict, theStatsFactory, theStreamingStatsBuilder, theTxnOracle, theMetricRegistry, theProcessManager);
        mDbName = dbName;
        mDirectory = theDirectory;

        indexKernel = theIndexKernel;

        // With the default of 128, a MappedMvccValueCache of that size is used. Setting the
        // property to 0 gives the DisabledMvccValueCache singleton.
        singleContextCache = VALUE_CACHE_SIZE > 0
                             ? new MappedMvccValueCache<Long>(theTxnOracle, VALUE_CACHE_SIZE)
                             : DisabledMvccValueCache.get();
        // Metadata is persisted as the final constructor step, after the kernel and cache fields
        // are assigned.
        persistMetadata();
    }

    /**
     * Returns empty when the kernel has no database of this name for the transaction. newIndexData
     * treats the same case as an error.
     */
    public Optional<MvccIndexData> indexData(Txn theTxn) throws IndexException {
        try {
            final NativeDatabase db = indexKernel.getDatabase(getName(), theTxn);
            if (db == null) {
                return Optional.empty();
            }

            return Optional.of(new NativeIndexData(theTxn, db, singleContextCache, getOptions()));
        } catch (IOException theE) {
            throw new IndexException(theE);
        }
    }

    @Override
    protected NativeIndexData newIndexData(Txn theSizeTxn) throws IndexException {
        try {
            // This overload is passed CancelCheck.DUMMY rather than a caller's check.
            final NativeDatabase db = indexKernel.getDatabase(getName(), theSizeTxn, CancelCheck.DUMMY);
            if (db == null) {
                // A missing database is a hard failure here, reported as a NullPointerException
                // naming the database.
                throw new NullPointerException("Database of name <" + getName() + "> was not found!");
            }

            return new NativeIndexData(theSizeTxn, db, singleContextCache, getOptions());
        } catch (IOException theE) {
            throw new IndexException(theE);
        }
    }

    /**
     * Wraps the cancel check into the native per-entry callback. Each removed entry first checks
     * for cancellation and, if the mappings have a listener, then forwards the removal to it.
     */
    private NativeDictionaryListener listener(final CancelCheck theCancelCheck) {
        final DictionaryListener listener = getMappings().getListener();
        if (listener == null) {
            return (theId, theValue) -> theCancelCheck.check();
        } else {
            return (theId, theValue) -> {
                theCancelCheck.check();
                listener.onEntryRemoved(theId, theValue);
            };
        }
    }

    private void vacuumDictionary(Metadata options, Txn theOptimizeTxn, NativeDatabase theNativeDatabase, boolean theCompact, CancelCheck theCancelCheck) {
        // The native vacuum call fills these counters, and they are read afterward only for the
        // log line.
        final MutableInt aTotalRecordsCount = new MutableInt();
        final MutableInt aVacuumedRecordsCount = new MutableInt();
        final long aStartTime = System.currentTimeMillis();

        // The preserved value types come from the mOptions field. The multithreaded choice below
        // reads the options argument instead.
        final String aPreservedDictionaryEntries = getPreservedDictionaryEntries(mOptions);

        // Both native variants receive the daemon executor and identical arguments; the option
        // only selects which one is called.
        if (options.is(IndexOptions.IS_DICTIONARY_VACUUMING_MULTITHREADED)) {
            theNativeDatabase.multiThreadedVacuumDictionary(DaemonExecutor.get(), theOptimizeTxn, aPreservedDictionaryEntries, listener(theCancelCheck), aTotalRecordsCount, aVacuumedRecordsCount, theCompact);
        } else {
            theNativeDatabase.singleThreadedVacuumDictionary(DaemonExecutor.get(), theOptimizeTxn, aPreservedDictionaryEntries, listener(theCancelCheck), aTotalRecordsCount, aVacuumedRecordsCount, theCompact);

        }

        final long aEndTime = System.currentTimeMillis();
        LOGGER.info("Dictionary has been successfully vacuumed. Total records count: {}, vacuumed records count: {}, Time of operation (milliseconds): {}",
                aTotalRecordsCount.getValue(), aVacuumedRecordsCount.getValue(), aEndTime - aStartTime);
    }

    /**
     * Builds the space-separated list of value-type ids passed to the native vacuum as preserved
     * entries. The namespace-compressed URI type is added when DICT_COMPRESS_NAMESPACE is set, and
     * the compressed literal datatype type is added when COMPRESS_LITERAL_TYPES is on. With both
     * set, the two ids are joined by one space.
     */
    private String getPreservedDictionaryEntries(Metadata mOptions) {
        final List<String> aPreservedDictionaryList = new ArrayList<>();
        if (mOptions.get(DiskOptions.DICT_COMPRESS_NAMESPACE)) {
            aPreservedDictionaryList.add(String.valueOf(ValueIO.ValueType.NAMESPACE_COMPRESSED_URI.getId()));
        }
        if (AbstractValueFile.COMPRESS_LITERAL_TYPES) {
            aPreservedDictionaryList.add(String.valueOf(ValueIO.ValueType.LITERAL_DATATYPE_COMPRESSED.getId()));
        }
        return String.join(" ", aPreservedDictionaryList.toArray(new String[0]));
    }

    @Override
    protected void optimizeInternal(Metadata options, final Liveness theAlive) throws IndexException {
        Txn optimizeTxn = null;
        // acquireExclusiveMode is called with a one-minute argument only when dictionary vacuuming
        // is on, and the finally block releases it under the same condition.
        final boolean aIsDictVacuuming = options.is(IndexOptions.OPTIMIZE_VACUUM_DICTIONARY) && DICTIONARY_VACUUMING;
        try {
            if (aIsDictVacuuming) {
                acquireExclusiveMode(1, TimeUnit.MINUTES);
            }

            // A single transaction covers every optimisation step. It is committed only after all
            // steps finish without a recorded failure.
            optimizeTxn = mTxnOracle.beginTransaction(true);

            final NativeDatabase aNativeDatabase = indexKernel.getDatabase(getName(), optimizeTxn);
            final boolean doIndexVacuum = options.is(IndexOptions.OPTIMIZE_VACUUM_DATA);
            final boolean doCompact = options.is(IndexOptions.OPTIMIZE_COMPACT);

            // Holds the futures and failures of the three possible steps: dictionary vacuum, index
            // vacuum and compaction.
            final List<Future<?>> aFutures = new ArrayList<>(3);
            final List<Exception> aExceptions = new ArrayList<>(3);

            if (aIsDictVacuuming) {
                // With the multithreaded option, the dictionary vacuum runs on this thread and
                // completes before the other steps are submitted. Otherwise it is submitted to the
                // daemon executor and joined with them below.
                if (options.is(IndexOptions.IS_DICTIONARY_VACUUMING_MULTITHREADED)) {
                    vacuumDictionary(options, optimizeTxn, aNativeDatabase, !doCompact, theAlive);
                } else {
                    // An effectively final copy is needed for the lambda, because optimizeTxn is
                    // assigned twice.
                    final Txn aTxn = optimizeTxn;
                    final Future<?> aFuture = DaemonExecutor.get().submit(() -> {
                        // The vacuum's compact flag is the inverse of doCompact, so it is true
                        // only when compactAll is not scheduled below.
                        vacuumDictionary(options, aTxn, aNativeDatabase, !doCompact, theAlive);
                    });
                    aFutures.add(aFuture);
                }
            }

            if (doIndexVacuum) {
                // Like the dictionary flag, the first vacuumIndexes flag is true only when no
                // compaction is requested.
                final boolean vacuumTernary = !doCompact;
                final Future<?> aFuture = DaemonExecutor.get().submit(() -> aNativeDatabase.vacuumIndexes(vacuumTernary, true, theAlive));
                aFutures.add(aFuture);
            }
            if (doCompact) {
                try {
                    // Compaction waits for dictionary vacuuming in the native database before it
                    // is submitted. A failure while waiting or serialising is recorded, and
                    // compaction is then not submitted.
                    aNativeDatabase.awaitDictionaryVacuuming(theAlive);
                    final MetadataOptions metaOptions = new MetadataOptions(options);
                    // The options are serialised to JSON here and handed to compactAll as a
                    // string.
                    final String stringOptions = metaOptions.toJsonObject().toString();
                    aFutures.add(DaemonExecutor.get().submit(() -> {
                            aNativeDatabase.compactAll(stringOptions, theAlive);
                    }));
                } catch (Exception e) {
                    aExceptions.add(e);
                }
            }

            // Every future is joined even after one fails, so all failures are collected before
            // the outcome is decided.
            for (Future<?> aFuture : aFutures) {
                try {
                    aFuture.get();
                } catch (Exception e) {
                    // When the cause is a ProgressException, liveness is checked again. If that
                    // reports cancellation, the CancellationException is recorded instead of the
                    // execution failure.
                    if (e.getCause() instanceof ProgressException) {
                        try {
                            theAlive.check();
                            aExceptions.add(e);
                        } catch (CancellationException ce) {
                            aExceptions.add(ce);
                        }
                    } else {
                        aExceptions.add(e);
                    }
                } catch (Throwable theThrowable) {
                    // Throwables that are not Exceptions are wrapped in RuntimeException so they
                    // fit the exception list.
                    aExceptions.add(new RuntimeException(theThrowable));
                }
            }

            // A single failure is rethrown as is. Several failures become suppressed entries of a
            // new container; for example, an index-vacuum failure plus a compaction failure give
            // two suppressed entries. Either way the outer catch rolls back.
            if (!aExceptions.isEmpty()) {
                if (aExceptions.size() == 1) {
                    Exception aException = aExceptions.get(0);
                    LOGGER.info(aException.getMessage(), aException);
                    throw aException;
                } else {
                    Exception aContainer = new Exception();
                    for (Exception aException : aExceptions) {
                        LOGGER.info(aException.getMessage(), aException);
                        aContainer.addSuppressed(aException);
                    }
                    throw aContainer;
                }
            }

            // Reached only when no step recorded a failure.
            mTxnOracle.commit(optimizeTxn);
        } catch (Exception ie) {
            // optimizeTxn is still null when exclusive mode or beginTransaction failed, so there
            // is nothing to roll back. A rollback IOException is attached as suppressed to the
            // failure being wrapped.
            if (optimizeTxn != null) {
                try {
                    mTxnOracle.rollback(optimizeTxn);
                } catch (IOException theE) {
                    ie.addSuppressed(theE);
                }
            }
            throw new IndexException(ie);
        } finally {
            if (aIsDictVacuuming) {
                releaseExclusiveMode();
            }
        }
    }

    @Override
    public Path getLocation() {
        // Requires the directory to be a DiskDirectory, since any other Directory fails this cast.
        return ((DiskDirectory) mDirectory).getRootDir();
    }

    @Override
    public String getName() {
        return mDbName;
    }

    @Override
    public long estimateDiskSize() throws IOException {
        final Txn t = mTxnOracle.beginTransaction(false);
        // Stays -1 when no database of this name exists.
        long size = -1;
        try {
            final NativeDatabase ndb = indexKernel.getDatabase(mDbName, t);
            if (ndb != null) {
                // The database is flushed before the live disk size is read. The transaction is
                // committed in finally even when the flush or the statistics call throws.
                ndb.flush();
                size = ndb.statistics().getLiveDiskSize();
            }
        } finally {
            mTxnOracle.commit(t);
        }

        return size;
    }

    /**
     * Empty when the database does not exist. Like estimateDiskSize, it uses a short transaction
     * committed in finally, but it does not flush.
     */
    public Optional<NativeDatabaseStatistics> statistics() throws IOException {
        final Txn t = mTxnOracle.beginTransaction(false);
        NativeDatabaseStatistics stats = null;
        try {

            final NativeDatabase ndb = indexKernel.getDatabase(mDbName, t);
            if (ndb != null) {
                stats = ndb.statistics();
            }
        } finally {
            mTxnOracle.commit(t);
        }
        return Optional.ofNullable(stats);
    }

    @Override
    protected MvccIndexConnection<NativeIndex> newIndexConnection(IsolationLevel isoLevel) {
        return new NativeIndexConnection(this, mTxnOracle, isoLevel);
    }

    @Override
    public TransactionalIndexConnection pointInTimeConnection(Txn timePoint, CancelCheck theCheck) throws IndexException {
        // The snapshot connection reads at the given transaction rather than one begun by the
        // oracle.
        return new NativeSnapshotIndexConnection(this, timePoint, theCheck);
    }

    /**
     * Returns the transaction oracle itself, typed as its ActiveTransactionSet view.
     */
    public ActiveTransactionSet getActiveTransaction() {
        return mTxnOracle;
    }
}
