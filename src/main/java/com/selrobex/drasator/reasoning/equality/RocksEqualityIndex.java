/*
 * Builds and serves an owl:sameAs equality index kept in a native key-value store. The index maps
 * each non-canonical resource id to the canonical id of its equivalence class ("direct" entries)
 * and keeps "reversed" entries keyed by canonical then id. An update creates a new instance with
 * the next transaction id. It pulls equality tuples from an EqualityAxiomsEngine and groups them
 * into sets whose largest id becomes canonical. It external-sorts and merges them, then repeats
 * transitivity and axiom passes until nothing changes. It then records the transaction id and
 * commits. Connections read only the keys written under their instance's transaction id, so
 * readers of an older instance keep a consistent view.
 */
package com.selrobex.drasator.reasoning.equality;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.AbstractAutoDisposable;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.collect.QueuedSortedIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.collect.SortedIterators;
import com.selrobex.common.io.Files2;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.IndexedCollectionSpec;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.btree.BPlusForest;
import com.selrobex.drasator.index.disk.rocks.Encoder;
import com.selrobex.drasator.index.disk.rocks.RocksIO;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.reasoning.Reasoner;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.batches.BatchByteWriter;
import com.drasator.starrocks.batches.BatchElementWriter;
import com.drasator.starrocks.batches.RocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.readers.DirectEqualityIndexReaderImpl;
import com.drasator.starrocks.readers.ReversedEqualityIndexReaderImpl;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.inject.google.inject.Provider;

public class RocksEqualityIndex extends AbstractAutoDisposable implements EqualityIndex
{

    private static final Logger LOGGER = LoggerFactory.getLogger(EqualityIndex.class);

    /**
     * Key in the equality transaction store under which the most recently persisted equality
     * transaction id is kept.
     */
    public static final long LAST_TX_KEY_ID = 0L;

    /**
     * Transaction id used when the transaction store is empty; starting at 1 keeps real ids from
     * colliding with LAST_TX_KEY_ID.
     */
    public static final long FIRST_TX_ID = 1L;

    /**
     * Byte capacity passed to every newBatch call in this class.
     */
    public static final int BATCH_SIZE = 1024 * 1024;

    private static final String EQUALITY_INDEX_DIR = "eq";

    private static final String EQUALITY_LEVEL_FILE = "level";

    private static final String EQUALITY_METADATA_FILE = "eq.metadata";

    /**
     * Value byte of a reversed entry that is still in force; the alternative below marks an entry
     * superseded by a transitivity rewrite.
     */
    public static final byte ACTIVE_REVERSED_INDEX_VALUE = (byte) 0;

    public static final byte DELETED_REVERSED_INDEX_VALUE = (byte) 1;

    /**
     * Collection specs for the sorters created through the forest manager; ID_WITH_DUPLICATES is
     * the one used when sorting canonical tuples, so several tuples with the same id but different
     * canonicals are kept.
     */
    private enum EqualityIndexType implements IndexedCollectionSpec<EqualityTuple>
    {
        ID,
        ID_WITH_DUPLICATES,
        CANONICAL;

        @Override
        public Comparator<EqualityTuple> getComparator() {
            // ID compares ids only, ID_WITH_DUPLICATES compares id first and then canonical, and
            // CANONICAL puts the canonical first.
            return this == ID ? EqualityTupleComparator.ID_ONLY :
                    this == ID_WITH_DUPLICATES ? EqualityTupleComparator.ID_FIRST :
                            EqualityTupleComparator.CANONICAL_FIRST;
        }


        @Override
        public RocksIO<EqualityTuple> getIO() {
            throw new UnsupportedOperationException("IMPLEMENT");
        }

        @Override
        public EqualityTupleCompressor getCompressor() {
            return EqualityTupleCompressor.INSTANCE;
        }

        @Override
        public int getKeyPage() {
            // CANONICAL uses pages 1 and 3, the other two specs use pages 0 and 2.
            return this == CANONICAL ? 1 : 0;
        }

        @Override
        public int getPositionsPage() {
            return this == CANONICAL ? 3 : 2;
        }

        @Override
        public String getIndexCollectionName() {
            return name();
        }

        @Override
        public IndexOrder getIndexOrdering() {
            throw new UnsupportedOperationException("IMPLEMENT");
        }

        @Override
        public Encoder<EqualityTuple> getEncoder() {
            throw new UnsupportedOperationException("IMPLEMENT");
        }
    }


    /**
     * The "eq" subdirectory of the database home, holding the forest files and the options
     * metadata.
     */
    private final File mDir;

    private final Index mIndex;

    /**
     * Equality options this index was built with, as read from disk or derived from the database
     * options; compared with mDbOptions to decide whether they must be rewritten.
     */
    private final Metadata mOptions;

    private final Metadata mDbOptions;

    private final MetricRegistry mMetricRegistry;

    private final NativeStorageKernel mStorageKernel;

    private final IndexedCollectionManager mIndexManager;

    private final Provider<TransactionOracle> mTxnOracleProvider;

    /**
     * Points to the latest instance produced by update; openConnection delegates to it and update
     * refuses to run on any instance that is no longer current.
     */
    private volatile RocksEqualityIndex mCurrentIndex = this;

    /**
     * Transaction id that prefixes every key this instance reads and writes, so each update writes
     * into a fresh key range.
     */
    private final long mTxId;

    /**
     * Replaced after a successful update commit with the database handle opened under that
     * update's write transaction; volatile so connections see the new handle.
     */
    private volatile NativeDatabase mNativeDataBase;


    /**
     * Opens an existing index: loads options, briefly opens a read transaction to obtain the
     * native database, and picks up the last persisted equality transaction id, or 0 when none was
     * stored.
     */
    public RocksEqualityIndex(final File theHome, final Metadata theOptions, final MetricRegistry theMetricRegistry, final NativeStorageKernel theStorageKernel, final Provider<TransactionOracle> theTxnOracleProvider, final Index theIndex) throws Exception
    {
        Preconditions.checkNotNull(theHome, "no home directory specified for the database.");
        mDir = new File(theHome, EQUALITY_INDEX_DIR);
        mDbOptions = theOptions;
        mIndex = theIndex;
        mStorageKernel = theStorageKernel;
        mMetricRegistry = theMetricRegistry;
        mTxnOracleProvider = theTxnOracleProvider;
        // The forest lives under the eq directory and supplies the external sorters used during
        // updates.
        mIndexManager = BPlusForest.createForest(mDir.toPath(), theOptions, theMetricRegistry);
        try
        {
            // A failure here is logged and rethrown, so construction fails instead of producing an
            // index without options.
            mOptions = readOptions().immutable();
        }
        catch (Exception e)
        {
            LOGGER.error("Error reading equality index, equality reasoning will not be available", e);
            throw e;
        }
        // The transaction only serves to obtain the database handle and is committed immediately;
        // the handle is kept for later reads.
        final TransactionOracle aTransactionOracle = mTxnOracleProvider.get();
        final Txn aTxn = aTransactionOracle.beginTransaction(false);
        final NativeDatabase aNativeDatabase = mStorageKernel.getDatabase(mIndex.getName(), aTxn);
        aTransactionOracle.commit(aTxn);
        mTxId = getTxId(aNativeDatabase);
        mNativeDataBase = aNativeDatabase;
    }

    /**
     * Creates the successor used by update; it shares storage, forest and database handle with the
     * previous instance but uses a new transaction id.
     */
    public RocksEqualityIndex(final RocksEqualityIndex other, long theTxId)
    {
        mDir = other.mDir;
        mDbOptions = other.mDbOptions;
        mMetricRegistry = other.mMetricRegistry;
        mStorageKernel = other.mStorageKernel;
        // When any stored option differs from the database options, the equality level and schema
        // graphs are taken from the database options and written to eq.metadata; otherwise the
        // previous options object is shared.
        if (other.isOptionsUpdated(mDbOptions))
        {
            mOptions = Metadata.create()
                               .set(ReasoningOptions.EQUALITY_REASONING, mDbOptions.get(ReasoningOptions.EQUALITY_REASONING))
                               .set(ReasoningOptions.SCHEMA_GRAPHS, mDbOptions.get(ReasoningOptions.SCHEMA_GRAPHS))
                               .immutable();
            writeOptions(mOptions);
        } else
        {
            mOptions = other.mOptions;
        }
        mTxId = theTxId;
        mIndex = other.mIndex;
        mIndexManager = other.mIndexManager;
        mNativeDataBase = other.mNativeDataBase;
        mTxnOracleProvider = other.mTxnOracleProvider;
    }

    public EqualityReasoningLevel getLevel()
    {
        return mOptions.get(ReasoningOptions.EQUALITY_REASONING);
    }

    public Metadata getOptions()
    {
        return mOptions;
    }

    /**
     * Only properties present in this index's options are compared, so a property set only in
     * theDbOptions does not count as a change.
     */
    public boolean isOptionsUpdated(final Metadata theDbOptions)
    {
        return Iterables.any(mOptions, p -> !mOptions.get(p).equals(theDbOptions.get(p)));
    }

    /**
     * Prefers eq.metadata; falls back to the "level" file, whose text must be an
     * EqualityReasoningLevel constant name, and migrates it to eq.metadata; with neither file
     * present or on an IOException it returns options with the level set to OFF.
     */
    public Metadata readOptions()
    {
        try
        {

            final File metadataFile = new File(mDir, EQUALITY_METADATA_FILE);
            if (metadataFile.exists())
            {
                return MetadataIO.read(metadataFile.toPath());
            } else
            {
                final File levelFile = new File(mDir, EQUALITY_LEVEL_FILE);
                if (levelFile.exists())
                {
                    // The whole file content is passed to valueOf, so a trailing newline or any
                    // other extra character would not match a constant name.
                    final EqualityReasoningLevel aLevel = EqualityReasoningLevel.valueOf(Files2.toString(levelFile.toPath(), Charsets.UTF_8));
                    final Metadata aOptions = Metadata.create()
                                                      .set(ReasoningOptions.EQUALITY_REASONING, aLevel)
                                                      .set(ReasoningOptions.SCHEMA_GRAPHS, mDbOptions.get(ReasoningOptions.SCHEMA_GRAPHS));
                    writeOptions(aOptions);
                    return aOptions;
                }
            }
        }
        catch (IOException e)
        {
            LOGGER.warn("Error reading metadata, sameAs index will be recomputed: {}", e.getMessage(), e);
        }

        // This default carries only the level and no schema graphs setting.
        return Metadata.create()
                       .set(ReasoningOptions.EQUALITY_REASONING, EqualityReasoningLevel.OFF);
    }

    /**
     * Write failures are only logged, so callers continue with the in-memory options even when the
     * file was not updated.
     */
    private void writeOptions(final Metadata theOptions)
    {
        try
        {
            MetadataIO.write(theOptions, mDir.toPath().resolve(EQUALITY_METADATA_FILE));
        }
        catch (IOException e)
        {
            LOGGER.error("Error writing sameAs metadata", e);
        }
    }

    /**
     * Synchronized so only one rebuild runs at a time; on success the new instance becomes current
     * and is returned, and on failure the exception propagates and this instance stays current.
     */
    @Override
    public synchronized EqualityIndex update(final IndexConnection theConnection, final Function<EqualityIndex, @Nullable Reasoner> theReasonerSupplier, final Liveness theLiveness) throws Exception
    {
        // Only the current instance may be updated; calling update on an instance already
        // superseded fails here.
        Preconditions.checkState(mCurrentIndex == this);
        // Next id is the stored last transaction id plus 1, or 1 on an empty store; for example a
        // stored 4 gives 5.
        final long aTxId = generateEqualityTx(mNativeDataBase);
        // The successor is acquired before use so its reference count covers the update and the
        // returned reference.
        final RocksEqualityIndex aUpdatedEqIndex = (RocksEqualityIndex) new RocksEqualityIndex(this, aTxId).acquire();
        // The reasoner is built against the new instance, so reasoning during the rebuild sees the
        // index being written.
        final Reasoner aReasoner = theReasonerSupplier.apply(aUpdatedEqIndex);
        aUpdatedEqIndex.updateInternal(theConnection, aReasoner, theLiveness);
        mCurrentIndex = aUpdatedEqIndex;
        return aUpdatedEqIndex;
    }

    /**
     * Rebuilds the index under a new write transaction in three stages: sort canonical tuples,
     * write the initial index, then materialize to a fixpoint; the transaction id is persisted and
     * committed only after all stages succeed.
     */
    private void updateInternal(final IndexConnection theConnection, final Reasoner theReasoner, final Liveness theLiveness) throws Exception
    {
        final Stopwatch aTimer = Stopwatch.createStarted();
        final ProgressReporter aReporter = theLiveness.reporter().orElse(ProgressReporter.SILENT);
        boolean aIsInTx = true;
        // A connection transaction is opened only when the caller has none, and the finally block
        // commits it only in that case.
        if (!theConnection.isInTransaction())
        {
            theConnection.begin(theLiveness);
            aIsInTx = false;
        }
        final IndexReader aIndexReader = theConnection.getReader();
        final TransactionOracle aTransactionOracle = mTxnOracleProvider.get();
        Txn aTxn = null;
        try
        {
            aTxn = aTransactionOracle.beginTransaction(true);
            // FULL equality reasoning is downgraded when the reasoning type is not schema
            // reasoning, as the warning below reports.
            boolean aFullEqualityReasoning = mDbOptions.get(ReasoningOptions.EQUALITY_REASONING) == EqualityReasoningLevel.FULL;
            final boolean aNoReasoning = !mDbOptions.get(ReasoningOptions.REASONING_TYPE).isSchemaReasoning();
            if (aFullEqualityReasoning && aNoReasoning)
            {
                aFullEqualityReasoning = false;
                LOGGER.warn("Changing {} from {} to {} since {} is set to {} ", ReasoningOptions.EQUALITY_REASONING, EqualityReasoningLevel.FULL, EqualityReasoningLevel.ON, ReasoningOptions.REASONING_TYPE, ReasoningType.NONE);
            }
            String aStage = "Querying for owl:sameAs assertions";
            final EqualityAxiomsEngine aEqualityAxiomsEngine = new EqualityAxiomsEngine(theConnection, theReasoner, aFullEqualityReasoning, theLiveness);
            aReporter.stage(aStage);
            // The iterator from getEqualityTuples(true) is closed by try-with-resources even if
            // sorting or writing fails.
            try (CloseableIterator<EqualityTuple> aCloseableIterator = aEqualityAxiomsEngine.getEqualityTuples(true))
            {
                final Iterator<EqualityTuple> aSortedCanonicals = createSortedCanonicals(aCloseableIterator, theLiveness);
                final String aDataBaseName = theConnection.getIndex().getName();
                // The database is reopened under the write transaction so the writes below belong
                // to it.
                final NativeDatabase aNativeDatabase = mStorageKernel.getDatabase(aDataBaseName, aTxn);
                // The returned count of written entries also decides whether materialization runs
                // at all: a count of 0 skips it.
                final long aSize = createIndex(aSortedCanonicals, mTxId, aNativeDatabase, theLiveness);
                LOGGER.info("{} done after {} ms", aStage, aTimer.elapsed(TimeUnit.MILLISECONDS));

                aStage = "Making owl:sameAs inferences";
                aReporter.stage(aStage);
                materializeEquality(aIndexReader, aSize, mTxId, aNativeDatabase, aEqualityAxiomsEngine, theLiveness);
                LOGGER.info("{} done after {} ms", aStage, aTimer.elapsed(TimeUnit.MILLISECONDS));

                aReporter.stage("Persisting owl:sameAs index");
                if (LOGGER.isTraceEnabled())
                {
                    log("Equality index", aSize, createDirectIndexTupleIterator(mTxId, aNativeDatabase, aNativeDatabase.getEqualityIndexCf()), aIndexReader.getMappings());
                }
                // Recording the transaction id before commit makes the next update derive its id
                // from this one.
                persistTransaction(aNativeDatabase, mTxId);
                mIndexManager.flush();
                commit(aTransactionOracle, aTxn);
                // Swapped only after commit, so connections never see a handle whose writes were
                // rolled back.
                mNativeDataBase = aNativeDatabase;
                LOGGER.info("owl:sameAs index computed after {}", aTimer.elapsed(TimeUnit.MILLISECONDS));
                aTimer.stop();
            }
        }
        catch (Exception e)
        {
            // rollback ignores a null transaction, covering failures before beginTransaction
            // returned.
            rollback(aTransactionOracle, aTxn);
            LOGGER.error("Error building owl:sameAs index, equality reasoning will not be available", e);
            throw e;
        }
        finally
        {
            IndexUtils.closeQuietly(aIndexReader);
            if (!aIsInTx)
            {
                theConnection.commit();
            }
        }
    }

    /**
     * Writes two entries: LAST_TX_KEY_ID mapped to the id, read back by getTxId and
     * generateEqualityTx, and the id mapped to itself; the store is flushed afterwards.
     */
    private void persistTransaction(final NativeDatabase theNativeDatabase, long mTxId)
    {
        final byte[] aKey = getLongAsArray(LAST_TX_KEY_ID);
        final byte[] aTxArray = getLongAsArray(mTxId);
        final NativeKVStore aTxNativeStore = theNativeDatabase.getEqualityTxCf();
        aTxNativeStore.put(aKey, aKey.length, aTxArray, aTxArray.length);
        aTxNativeStore.put(aTxArray, aTxArray.length, aTxArray, aTxArray.length);
        aTxNativeStore.flush();
    }

    /**
     * Turns the engine's tuples into sorted (id, canonical) tuples. Consecutive tuples with the
     * same subject form one set together with their objects, and the largest id in the set is its
     * canonical. Reflexive tuples are skipped. Example: (5,3),(5,9) gives the set {5,3,9},
     * canonical 9, emitting (5,9) and (3,9). Tuples for one subject must arrive together; a
     * subject seen again later starts a separate set.
     */
    private Iterator<EqualityTuple> createSortedCanonicals(final Iterator<EqualityTuple> theEqualityTupleIterator, final Liveness theLiveness) throws IndexException, ExecutionException
    {
        // The estimated size of 10000 only sizes the sorter; larger inputs are still sorted.
        final ExternalSorter<EqualityTuple> aSorter = mIndexManager.createSorter(EqualityIndexType.ID_WITH_DUPLICATES, Options.of(IndexUpdateOptions.ESTIMATED_SIZE, 10000));
        int aSize = 0;
        EquivalenceSet aEqSet = new EquivalenceSet();
        // -3 is a sentinel that differs from any real subject, so the first non-reflexive tuple
        // always opens a new set.
        long aLastSubject = -3L;
        while (theEqualityTupleIterator.hasNext())
        {
            aSize++;
            // Liveness is checked every 1024 input tuples, so cancellation is noticed without
            // checking on every tuple.
            if (aSize % 1024 == 0)
            {
                theLiveness.check();
            }
            final EqualityTuple aTuple = theEqualityTupleIterator.next();
            final long aSubject = aTuple.getID();
            final long aObject = aTuple.getCanonical();
            if (aSubject != aObject)
            {
                // A subject change flushes the previous set to the sorter before starting the
                // next; the first flush is a no-op because the set is empty.
                if (aSubject != aLastSubject)
                {
                    aEqSet.addTuples(aSorter);
                    aLastSubject = aSubject;
                    aEqSet.add(aSubject);
                }
                aEqSet.add(aObject);
            }
        }
        // Flushes the final set, which the loop never closes on its own.
        aEqSet.addTuples(aSorter);
        LOGGER.debug("Read {} ({}) sameAs triples", Numbers.readable(aSize), aSize);
        return aSorter.sort();
    }

    /**
     * Writes one direct and one reversed entry per distinct id from tuples sorted id first and
     * returns the number written, 0 for empty input. When an id maps to several canonicals, the
     * last tuple of the run is written. Each other canonical C becomes a new tuple (C, written
     * canonical) queued back into the sorted stream, joining the two sets. Example: (5,7),(5,9)
     * writes 5→9 and queues (7,9).
     */
    private long createIndex(final Iterator<EqualityTuple> theSortedIterator, final long theTxId, final NativeDatabase theNativeDatabase, Liveness theLiveness) throws IOException
    {
        // Returns before a batch is opened, so empty input writes nothing.
        if (!theSortedIterator.hasNext())
        {
            return 0L;
        }
        long aSize = 0L;
        final NativeKVStore aEqualityIndex = theNativeDatabase.getEqualityIndexCf();
        final RocksBatchManager aBatchManager = aEqualityIndex.newBatch(BATCH_SIZE, false, false);
        try
        {
            // The queued iterator merges tuples added during the loop into the sorted stream, so
            // deferred tuples are processed in order.
            final QueuedSortedIterator<EqualityTuple> aIt = SortedIterators.queued(theSortedIterator, EqualityTupleComparator.ID_FIRST);
            // The (MAX,MAX) sentinel sorts after every real tuple, so the last real run is written
            // when the loop compares it against the sentinel; the sentinel itself is never
            // written.
            aIt.add(EqualityTuples.create(Long.MAX_VALUE, Long.MAX_VALUE));
            final Comparator<EqualityTuple> aComparator = EqualityTupleComparator.ID_FIRST;
            final BufferList<EqualityTuple> aBuffer = BufferLists.unlimited(16);
            EqualityTuple aPrev = aIt.next();
            while (aIt.hasNext())
            {
                EqualityTuple aCurr = aIt.next();
                // Tuples with the same id form a run; all but the last of a run are buffered if
                // their canonical differs from the next one.
                if (aPrev.getID() == aCurr.getID())
                {
                    if (aPrev.getCanonical() != aCurr.getCanonical()) // dup
                    {
                        aBuffer.add(aPrev);
                    }
                }
                else
                {
                    theLiveness.check();

                    aSize++;
                    // aPrev is the last tuple of its run, since aCurr has a different id.
                    writeTuple(theTxId, aBatchManager, aPrev);
                    if (!aBuffer.isEmpty())
                    {
                        final long aCanonical = aPrev.getCanonical();
                        for (EqualityTuple aTuple : aBuffer)
                        {
                            if (aTuple.getCanonical() != aCanonical)
                            {
                                // Links the other canonical to the written one, for example 7 to 9
                                // in (7,9).
                                final EqualityTuple aDeferredTuple = EqualityTuples.create(aTuple.getCanonical(), aCanonical);
                                // The deferred tuple must not precede aCurr in the stream; if it
                                // sorts later it is queued, if earlier it takes aCurr's place and
                                // aCurr is queued, and if equal it is dropped as a duplicate of
                                // aCurr.
                                final int aCmp = aComparator.compare(aCurr, aDeferredTuple);
                                if (aCmp < 0)
                                {
                                    aIt.add(aDeferredTuple);
                                }
                                else if (aCmp > 0)
                                {
                                    // Later buffered tuples are compared against this new aCurr,
                                    // keeping aCurr the smallest pending tuple.
                                    aIt.add(aCurr);
                                    aCurr = aDeferredTuple;
                                }
                            }
                        }
                        aBuffer.clear();
                    }
                }
                aPrev = aCurr;
            }
            // The only tuple left unwritten at the end must be the sentinel.
            assert (aPrev.getID() == Long.MAX_VALUE);
            // Writes the remaining buffered entries and flushes the default column family before
            // the batch is disposed.
            aBatchManager.write();
            aBatchManager.defaultCF().flush();
        }
        finally
        {
            aBatchManager.dispose();
        }
        return aSize;
    }

    /**
     * Every written tuple gets a direct entry and an active reversed entry under the same
     * transaction id.
     */
    private void writeTuple(long theTx, RocksBatchManager theBatchManager, EqualityTuple thePrev) throws IOException
    {
        final BatchElementWriter aBatchElementWriter = theBatchManager.getByteWriter();
        writeDirect(aBatchElementWriter, thePrev.getID(), thePrev.getCanonical(), theTx);
        writeReversed(aBatchElementWriter, thePrev.getID(), thePrev.getCanonical(), theTx, ACTIVE_REVERSED_INDEX_VALUE);
    }

    /**
     * A non-empty transaction store is assumed to hold the LAST_TX_KEY_ID entry, whose value plus
     * 1 is returned; an empty store yields FIRST_TX_ID.
     */
    private long generateEqualityTx(NativeDatabase theNativeDatabase)
    {
        if (theNativeDatabase.getEqualityTxCf().estimatedSize() > 0)
        {
            final byte[] aKey = getLongAsArray(LAST_TX_KEY_ID);
            final byte[] aLastTxId = theNativeDatabase.getEqualityTxCf().get(aKey);
            return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aLastTxId, 0L, true) + 1L;
        }
        return FIRST_TX_ID;
    }

    /**
     * Encodes a long as 8 bytes with the same ByteOrderUtil call and flag used when the
     * transaction store is read back.
     */
    private byte[] getLongAsArray(long theValue)
    {
        byte[] aKey = new byte[8];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0L, theValue, true);
        return aKey;
    }

    /**
     * Repeats passes over the index until a pass changes nothing. A pass runs transitivity first
     * and only runs the axiom pass when transitivity changed nothing, because of the
     * short-circuiting ||. Each pass ends by writing the batch and rewinding both iterators, so
     * the next pass reads the entries just written.
     */
    private void materializeEquality(final IndexReader theReader, final long theSize, final long theTxId, final NativeDatabase theNativeDatabase, final EqualityAxiomsEngine theEqualityAxiomsEngine, final Liveness theLiveness) throws Exception
    {
        RocksBatchManager aBatchManager = null;
        SkippingIterator<EqualityTuple> aLeftIt = null;
        SkippingIterator<EqualityTuple> aRightIt = null;
        MutableEqualityTuple aLeftSkip = null;
        MutableEqualityTuple aRightSkip = null;
        try
        {
            int aIteration = 0;
            // With an empty index nothing is opened and the loop does not run.
            boolean aChanged = theSize > 0L;
            if (aChanged)
            {
                aBatchManager = theNativeDatabase.getEqualityIndexCf().newBatch(BATCH_SIZE, false, false);
                aLeftIt = createDirectIndexTupleIterator(theTxId, theNativeDatabase, theNativeDatabase.getEqualityIndexCf());
                aRightIt = createReversedIndexTupleIterator(theTxId, theNativeDatabase, theNativeDatabase.getEqualityIndexCf());
                // Mutable skip targets are reused across every skipTo call to avoid allocating a
                // tuple per skip.
                aLeftSkip = EqualityTuples.mutable(-3L, 0L);
                aRightSkip = EqualityTuples.mutable(-3L, 0L);
            }
            while (aChanged)
            {
                if (LOGGER.isTraceEnabled())
                {
                    logIndices(theReader, theSize, theTxId, theNativeDatabase);
                }
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Iteration {}", ++aIteration);
                }
                aChanged = materializeTransitivity(theTxId, aBatchManager, aLeftIt, aRightIt, aLeftSkip, aRightSkip, theLiveness);
                aChanged = aChanged || materializeAxioms(theTxId, aBatchManager, theEqualityAxiomsEngine, theLiveness);
                // Pending writes must reach the store before the iterators are reset, or the next
                // pass would not see them.
                aBatchManager.write();
                aLeftIt.reset();
                aRightIt.reset();
                // Zeroing the skip targets after the reset keeps values from the previous pass out
                // of the next skipTo calls.
                aLeftSkip.setID(0L);
                aLeftSkip.setCanonical(0L);
                aRightSkip.setID(0L);
                aRightSkip.setCanonical(0L);
            }
        }
        finally
        {
            closeResources(aBatchManager, aLeftIt, aRightIt);
        }
    }

    /**
     * Any argument may be null when materialization never started; the batch is still written and
     * flushed before disposal, so entries added before a failure are stored.
     */
    private void closeResources(RocksBatchManager theBatchManager, SkippingIterator<EqualityTuple> theLeftIt, SkippingIterator<EqualityTuple> theRightIt)
    {
        if (theLeftIt != null) theLeftIt.close();
        if (theRightIt != null) theRightIt.close();
        if (theBatchManager != null)
        {
            theBatchManager.write();
            theBatchManager.defaultCF().flush();
            theBatchManager.dispose();
        }
    }

    /**
     * Trace-only dump of the first ten direct and reversed entries.
     */
    private void logIndices(final IndexReader theReader, final long theSize, final long theTxId, final NativeDatabase theNativeDatabase)
    {
        log("Index", theSize, createDirectIndexTupleIterator(theTxId, theNativeDatabase, theNativeDatabase.getEqualityIndexCf()), theReader.getMappings());
        log("Reverse", theSize, createReversedIndexTupleIterator(theTxId, theNativeDatabase, theNativeDatabase.getEqualityIndexCf()), theReader.getMappings());
    }

    /**
     * Merge-joins the direct index (ordered by id) with the reversed index (ordered by canonical).
     * When a reversed tuple's canonical equals a direct tuple's id, the canonical it points to is
     * itself mapped further, so the id is repointed to the final canonical. Example: direct 7→9
     * and reversed (id 3, canonical 7) write direct 3→9, mark reversed (7,3) deleted and add
     * reversed (9,3). Returns whether any tuple was rewritten.
     */
    private boolean materializeTransitivity(final long theTxId, final RocksBatchManager theBatchManager, final SkippingIterator<EqualityTuple> theLeftIt, final SkippingIterator<EqualityTuple> theRightIt, final MutableEqualityTuple theLeftSkip, final MutableEqualityTuple theRightSkip,
                                            final Liveness theLiveness) throws IOException
    {
        final BatchElementWriter aBatchElementWriter = theBatchManager.getByteWriter();
        long aMaterializedSize = 0L;
        boolean aChanged = false;
        // Either iterator being empty means there is nothing to join.
        EqualityTuple aLeftTuple = theLeftIt.hasNext() ? theLeftIt.next() : null;
        EqualityTuple aRightTuple = theRightIt.hasNext() ? theRightIt.next() : null;
        while (aLeftTuple != null && aRightTuple != null)
        {
            final long aLeftVal = aLeftTuple.getID();
            long aRightCanonical = aRightTuple.getCanonical();
            // Every reversed tuple whose canonical matches the current left id is rewritten before
            // either side advances.
            while (aRightCanonical == aLeftVal)
            {
                aChanged = true;
                theLiveness.check();
                // The old reversed entry is marked deleted rather than removed.
                writeReversed(aBatchElementWriter, aRightTuple.getID(), aRightTuple.getCanonical(), theTxId, DELETED_REVERSED_INDEX_VALUE);
                // Same key as the old direct entry for this id, so the new canonical replaces the
                // old one.
                writeDirect(aBatchElementWriter, aRightTuple.getID(), aLeftTuple.getCanonical(), theTxId);
                writeReversed(aBatchElementWriter, aRightTuple.getID(), aLeftTuple.getCanonical(), theTxId, ACTIVE_REVERSED_INDEX_VALUE);
                aMaterializedSize++;
                if (theRightIt.hasNext())
                {
                    aRightTuple = theRightIt.next();
                    aRightCanonical = aRightTuple.getCanonical();
                }
                else
                {
                    aRightTuple = null;
                    break;
                }
            }
            if (aRightTuple == null) break;
            // The side with the smaller key skips forward to the other side's key, so both indexes
            // are scanned once per pass.
            if (aRightCanonical < aLeftVal)
            {
                theRightSkip.setCanonical(aLeftVal);
                aRightTuple = theRightIt.skipTo(theRightSkip) ? theRightIt.next() : null;
            }
            else
            {
                theLeftSkip.setID(aRightCanonical);
                aLeftTuple = theLeftIt.skipTo(theLeftSkip) ? theLeftIt.next() : null;
            }
        }
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Materialized {} transitivity tuples (Changed={})", aMaterializedSize, aChanged);
        }
        return aChanged;
    }


    // key: prefix 0, tx id, id; value: canonical
    private void writeDirect(final BatchElementWriter theBatchElementWriter, long theId, long theCanonical, long theTxId) throws IOException
    {
        // Key is 17 bytes (1 prefix byte, 8 bytes transaction id, 8 bytes id) and the value 8
        // bytes.
        theBatchElementWriter.startBufferWriting(17, 8);
        final BatchByteWriter aKeyByteWriter = theBatchElementWriter.startKeyWriting();
        aKeyByteWriter.writeByte((byte) 0);
        aKeyByteWriter.writeLongB(theTxId);
        aKeyByteWriter.writeLongB(theId);
        final BatchByteWriter aValueByteWriter = theBatchElementWriter.startValueWriting();
        aValueByteWriter.writeLongB(theCanonical);
        theBatchElementWriter.stopBufferWriting();
    }

    // key: prefix 1, tx id, canonical, id; value: active/deleted marker
    private void writeReversed(final BatchElementWriter theBatchElementWriter, long theId, long theCanonical, final long theTxId, final byte theMarker) throws IOException
    {
        // Key is 25 bytes (1 prefix byte plus three 8-byte longs) and the value is the single
        // marker byte.
        theBatchElementWriter.startBufferWriting(25, 1);
        final BatchByteWriter aKeyByteWriter = theBatchElementWriter.startKeyWriting();
        aKeyByteWriter.writeByte((byte) 1);
        aKeyByteWriter.writeLongB(theTxId);
        aKeyByteWriter.writeLongB(theCanonical);
        aKeyByteWriter.writeLongB(theId);
        final BatchByteWriter aValueByteWriter = theBatchElementWriter.startValueWriting();
        aValueByteWriter.writeByte(theMarker);
        theBatchElementWriter.stopBufferWriting();
    }

    /**
     * Writes every tuple from getEqualityTuples(false) as direct and active reversed entries and
     * reports whether there was any.
     */
    private boolean materializeAxioms(final long theTxId, final RocksBatchManager theBatchManager, final EqualityAxiomsEngine theEqualityAxiomsEngine, final Liveness theLiveness) throws IOException
    {
        try (CloseableIterator<EqualityTuple> aIt = theEqualityAxiomsEngine.getEqualityTuples(false))
        {
            boolean aChanged = aIt.hasNext();
            while (aIt.hasNext())
            {
                theLiveness.check();
                writeTuple(theTxId, theBatchManager, aIt.next());
            }
            return aChanged;
        }
    }

    /**
     * Reads the direct entries of the given transaction id as (id, canonical) tuples.
     */
    protected SkippingIterator<EqualityTuple> createDirectIndexTupleIterator(final long theTxId, NativeDatabase theNativeDatabase, final NativeKVStore theNativeKVStore)
    {
        return new DirectEqualityTupleIterator(new DirectEqualityIndexReaderImpl(theTxId, theNativeDatabase, theNativeKVStore));
    }

    /**
     * Reads the reversed entries of the given transaction id, ordered by canonical.
     */
    private SkippingIterator<EqualityTuple> createReversedIndexTupleIterator(final long theTxId, NativeDatabase theNativeDatabase, final NativeKVStore theNativeKVStore)
    {
        return new ReversedEqualityTupleIterator(new ReversedEqualityIndexReaderImpl(theTxId, theNativeDatabase, theNativeKVStore));
    }


    /**
     * Closes the iterator even when logging fails.
     */
    private void log(String theName, long theSize, CloseableIterator<EqualityTuple> theIterator, MappingDictionary theDict)
    {
        try
        {
            logIterator(theName, theSize, theIterator, theDict);
        }
        finally
        {
            if (theIterator != null)
            {
                theIterator.close();
            }
        }
    }

    private void logIterator(String theName, long theSize, final Iterator<EqualityTuple> theIterator, final MappingDictionary theDict)
    {
        LOGGER.trace("{} ({}): {}", theName, theSize, Iterators.toString(Iterators.transform(Iterators.limit(theIterator, 10
        ), input -> "\n" + input.toString(theDict))));
    }


    /**
     * Returns 0 when no transaction id has been persisted yet.
     */
    private long getTxId(final NativeDatabase theNativeDatabase)
    {
        final byte[] aKey = new byte[8];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0L, LAST_TX_KEY_ID, true);
        final byte[] aLastTxId = theNativeDatabase.getEqualityTxCf().get(aKey);
        if (aLastTxId == null) return 0L;
        return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aLastTxId, 0L, true);
    }

    @Override
    public EqualityIndexConnection openConnection()
    {
        // Connections bind to the current instance, so a connection opened after an update reads
        // that update's transaction id and handle.
        return mCurrentIndex.new Conn();
    }

    /**
     * Holds a reference to its index instance from construction until the first close; later close
     * calls do nothing.
     */
    private class Conn implements EqualityIndexConnection
    {
        boolean mClosed = false;

        private Conn()
        {
            acquire();
        }

        @Override
        public void close()
        {
            if (!mClosed)
            {
                mClosed = true;
                release();
            }
        }

        @Override
        public long getCanonical(final long theID) throws IndexException
        {
            Preconditions.checkState(!mClosed, "Connection closed");
            // Reads the direct entry for theID under this instance's transaction id.
            return DirectEqualityIndexReaderImpl.getLong(mTxId, mNativeDataBase, mNativeDataBase.getEqualityIndexCf(), theID);
        }

        /**
         * Yields the members of theID's equivalence class and then the canonical itself. It seeks
         * the reversed index to the first entry with the class's canonical. It returns ids while
         * they share that canonical and are not greater than it, and ends by returning the
         * canonical. Example: reversed entries (9,3),(9,5) for canonical 9 yield 3, 5, 9.
         */
        @Override
        public CloseableLongIterator getEquivalents(final long theID) throws IndexException
        {
            Preconditions.checkState(!mClosed, "Connection closed");
            final long aCanonical = getCanonical(theID);
            final SkippingIterator<EqualityTuple> aIt = createReversedIndexTupleIterator(mTxId, mNativeDataBase, mNativeDataBase.getEqualityIndexCf());
            // The first matching tuple is fetched eagerly by the seek and handed to next() once
            // through the supplier below.
            final EqualityTuple aSourceNext = aIt.skipTo(EqualityTuples.create(0L, aCanonical)) ? aIt.next() : null;
            final Supplier<EqualityTuple> aNextTupleSupplier = new Supplier<EqualityTuple>()
            {
                private EqualityTuple mNext = aSourceNext;

                @Override
                public EqualityTuple get()
                {
                    EqualityTuple aNext = mNext;
                    mNext = null;
                    return aNext;
                }
            };

            return new CloseableLongIterator()
            {
                private boolean mIterationFinished;

                // A tuple that is missing, has a different canonical or an id above the canonical
                // ends the iteration; the canonical is returned in its place, so it is always the
                // last value.
                private long processTuple(EqualityTuple theEqualityTuple)
                {
                    if (theEqualityTuple == null ||
                            theEqualityTuple.getCanonical() != aCanonical ||
                            theEqualityTuple.getID() > aCanonical)
                    {
                        mIterationFinished = true;
                        return aCanonical;
                    } else
                    {
                        return theEqualityTuple.getID();
                    }
                }

                @Override
                public long next()
                {
                    // Once the canonical has been returned there is nothing more.
                    if (mIterationFinished) throw new NoSuchElementException();
                    final EqualityTuple aNext = aNextTupleSupplier.get();
                    // The pre-fetched tuple from the seek takes precedence over reading the
                    // iterator.
                    if (aNext != null) return processTuple(aNext);

                    if (aIt.hasNext())
                    {
                        final EqualityTuple aEqualityTuple = aIt.next();
                        return processTuple(aEqualityTuple);
                    } else if (!mIterationFinished)
                    {
                        // An exhausted reversed index also ends with the canonical.
                        mIterationFinished = true;
                        return aCanonical;
                    } else
                    {
                        throw new NoSuchElementException();
                    }
                }

                @Override
                public boolean hasNext()
                {
                    return !mIterationFinished;
                }

                @Override
                public void close()
                {
                    aIt.close();
                }
            };
        }

        /**
         * Order used by the tuple iterators: ids only.
         */
        @Override
        public Comparator<EqualityTuple> comparator()
        {
            return EqualityIndexType.ID.getComparator();
        }

        @Override
        public SkippingIterator<EqualityTuple> iterator()
        {
            Preconditions.checkState(!mClosed, "Connection closed");
            return createDirectIndexTupleIterator(mTxId, mNativeDataBase, mNativeDataBase.getEqualityIndexCf());
        }

        /**
         * Positions the connection's direct iterator at theBegin.
         */
        @Override
        public SkippingIterator<EqualityTuple> iterator(final EqualityTuple theBegin)
        {
            return SkippingIterators.iterateBeginning(iterator(), theBegin);
        }

        /**
         * Restricts the connection's direct iterator to the range from theBegin to theEnd.
         */
        @Override
        public SkippingIterator<EqualityTuple> iterator(final EqualityTuple theBegin, final EqualityTuple theEnd)
        {
            return SkippingIterators.iterateRange(iterator(), theBegin, theEnd);
        }

        /**
         * Counts entries for this instance's transaction id through the native reader.
         */
        @Override
        public long size()
        {
            Preconditions.checkState(!mClosed, "Connection closed");
            return DirectEqualityIndexReaderImpl.size(mNativeDataBase.getRocksDbAddress(), mNativeDataBase.getEqualityIndexCf().nativeAddress(), mTxId);
        }
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public void close() throws IndexException
    {

    }

    /**
     * Collects one subject and its objects and tracks the largest id as the canonical; addTuples
     * emits (element, canonical) for every other element and then empties the set for reuse.
     */
    private static class EquivalenceSet
    {

        /**
         * Starts with room for 16 ids and doubles when full.
         */
        private long[] mElements = new long[16];

        private int mCount = 0;

        /**
         * -3 sentinel, replaced by the first added id that is greater than it.
         */
        private long mCanonical = -3L;

        private void add(long theObject)
        {
            if (mCount == mElements.length)
            {
                mElements = Arrays.copyOf(mElements, 2 * mCount);
            }
            mElements[mCount++] = theObject;
            if (theObject > mCanonical)
            {
                mCanonical = theObject;
            }
        }

        /**
         * The canonical element itself is not emitted, so canonical ids never get an entry of
         * their own; an empty set emits nothing and keeps its state.
         */
        private void addTuples(ExternalSorter<EqualityTuple> aSorter) throws IndexException {
            if (mCount > 0)
            {
                for (int i = 0; i < mCount; i++)
                {
                    final long aElement = mElements[i];
                    if (aElement != mCanonical)
                    {
                        aSorter.value(EqualityTuples.create(aElement, mCanonical));
                    }
                }
                // Resetting the count and canonical lets the same set collect the next subject's
                // group.
                mCount = 0;
                mCanonical = -3L;
            }
        }
    }

    /**
     * Does nothing when either argument is null; an IOException is rethrown unchecked.
     */
    private void rollback(TransactionOracle theTransactionOracle, Txn theTxn)
    {
        if (theTxn != null && theTransactionOracle != null)
        {
            try
            {
                theTransactionOracle.rollback(theTxn);
            }
            catch (IOException theE)
            {
                throw Utilities.rethrow(theE);
            }
        }
    }

    /**
     * Same null handling and rethrow as rollback.
     */
    private void commit(TransactionOracle theTransactionOracle, Txn theTxn)
    {
        if (theTxn != null && theTransactionOracle != null)
        {
            try
            {
                theTransactionOracle.commit(theTxn);
            }
            catch (IOException theE)
            {
                throw Utilities.rethrow(theE);
            }
        }
    }
}
