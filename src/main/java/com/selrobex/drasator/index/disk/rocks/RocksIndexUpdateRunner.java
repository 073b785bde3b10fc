package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexCount;
import com.selrobex.drasator.index.IndexCounters;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexListenerList;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrderDependency;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaters;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.impl.ConcurrentIndexer;
import com.selrobex.drasator.index.mvcc.NativeOrders;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeIndex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A class to provide a consistent interface for running the index update steps (sort/dupl removal, statistics collection, etc).
 */
public class RocksIndexUpdateRunner implements AutoCloseable {

    /**
     * Logger
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(RocksIndexUpdateRunner.class);

    /**
     * The configuration options for the bulk loading process
     */
    private final Metadata mOptions;

    /**
     * The function to check if the parsing has been cancelled
     */
    private final CancelCheck mCheck;

    /**
     * An optional progress reporter for connecting some UI into the progress monitor
     */
    private final ProgressReporter mReporter;

    /**
     * The strategy for making inserts to the indexes, as determined by the configured parameters
     */
    private final IndexStrategy mStrategy;

    /** A native database object */
    private final NativeDatabase mNativeDb;
    private final ExternalSorterFactory mSorterFactory;
    private final String mSSTDirectory;
    private final Txn mTxn;
    private final boolean mIsTransactional;
    private final boolean mIsDelete;

    private final ConcurrentIndexer<Quad> mUpdater;

    /**
     * Keyed by each strategy group's ternary order, so a ternary order shared by two groups gets
     * only one sorter.
     */
    private final Map<IndexOrder, ExternalSorter<Quad>> mSorters = new EnumMap<IndexOrder, ExternalSorter<Quad>>(IndexOrder.class);

    private final Map<IndexOrder, IndexListenerList<Quad>> mListeners = new EnumMap<IndexOrder, IndexListenerList<Quad>>(IndexOrder.class);


    /**
     * Create a new RocksIndexUpdateRunner
     *
     * @param db                 the native database to use
     * @param txn                the transaction
     * @param isTransactional    true if in transaction
     * @param isDelete           true if the update is a deletion
     * @param options            the options to use to configure the updater
     * @param factory            the sorter factory to use
     * @param sstFilePath        the file path to use for sst
     * @param theCheck           the cancellation check
     * @param theReporter        the reporter
     */
    public RocksIndexUpdateRunner(final NativeDatabase db,
                                 final Txn  txn,
                                 final boolean isTransactional,
                                 final boolean isDelete,
                                 final Metadata options,
                                 final ExternalSorterFactory factory,
                                 final String sstFilePath,
                                 final CancelCheck theCheck,
                                 final ProgressReporter theReporter) {
        mOptions = options;
        mCheck = theCheck;
        mReporter = theReporter;
        mNativeDb = db;
        mSorterFactory = factory;
        mSSTDirectory = sstFilePath;
        mTxn = txn;
        mIsTransactional = isTransactional;
        mIsDelete = isDelete;

        mStrategy = mOptions.get(IndexOptions.INDEX_STRATEGY);

        // Sorters must exist before the ConcurrentIndexer below is built from them. EnumMap.put
        // replaces an earlier sorter for the same ternary order.
        mStrategy.getGroups()
                 .stream()
                 .map(IndexOrderDependency::ternary)
                 .forEach(theOrder -> mSorters.put(theOrder, mSorterFactory.createSorter(theOrder)));

        // Quads written through getUpdater() go into these sorters and are only sorted and written
        // to the indexes by run().
        mUpdater = new ConcurrentIndexer<>(mSorters.values(), mCheck);

        // Gives every group an empty list, so addListener works for any configured ternary order.
        mStrategy.getGroups()
                 .forEach(theGroup -> mListeners.put(theGroup.ternary(), new IndexListenerList<>()));
    }

    /**
     * Throws NullPointerException for an order that is not a group's ternary order. Add listeners
     * before run(): an empty list is never attached to the writer, so later additions would not be
     * called.
     */
    public void addListener(IndexOrder theOrder, IndexListener<Quad> theListener) {
        mListeners.get(theOrder).add(theListener);
    }

    public IndexUpdater<Quad> getUpdater() {
        return mUpdater;
    }

    /**
     * Run the index update process, including any post-processing steps that have been configured (duplicate removal, stats collection, user-supplied listeners)
     *
     * @param listener the listener to use
     * @return the size of the data set (number of records)
     * @throws IndexException if any errors arise
     */
    public long run(IndexListener<Quad> listener) throws IndexException {
        try {
            final OutputStream aProgressOut = mOptions.get(IndexOptions.PROGRESS_OUTPUT);

            // The strategy must have a group whose ternary order is SPO, or this throws
            // NullPointerException. Its sorter size is taken as the triple count.
            final long aTripleCount = mSorters.get(IndexOrder.SPO)
                                              .size();

            // Every sorter writes every triple once, so 3 sorters over 1,000 triples give a
            // maximum progress of 3,000.
            final long aProgressLength = mSorters.size() * aTripleCount;
            final ProgressMonitor aProgressMonitor = aProgressOut == null
                    ? ProgressMonitor.silent()
                    : ProgressMonitor.builder("Indexing triples")
                                     .maxProgress(aProgressLength)
                                     .output(aProgressOut)
                                     .messageFormatter(ProgressMonitor.tpsFormatter(aTripleCount))
                                     .reportingDelegate(Optional.ofNullable(mReporter))
                                     .build();

            ExecutionGroup aGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());

            for (IndexOrderDependency aDependency : mStrategy.getGroups()) {
                final ExternalSorter<Quad> aSorter = mSorters.get(aDependency.ternary());

                // Only the first group gets the caller's listener. Clearing it below keeps later
                // groups from getting it too.
                final IndexUpdater<Quad> aUpdater = ternaryIndexUpdater(aDependency, listener, aProgressMonitor);

                listener = null;

                // Each group's sorted stream is written by its own task, and the groups run
                // concurrently.
                aGroup.add(() -> {
                    IndexUpdaters.update(aUpdater, null, aSorter.sort(), mCheck::isCancelled);
                    return null;
                });
            }

            aGroup.executeAndWait();

            aProgressMonitor.stop();

            // Total progress divided by the number of sorters gives the record count, e.g. 3,000 /
            // 3 = 1,000.
            return aProgressMonitor.current() / mSorters.size();
        }
        catch (Exception e) {
            LOGGER.warn("Error updating index", e);
            throw new IndexException(e);
        }
    }

    @Override
    public void close() throws IndexException {
        AutoCloser.close(mSorters.values());
    }

    protected IndexUpdater<Quad> ternaryIndexUpdater(final IndexOrderDependency theGroup,
                                                     final IndexListener<Quad> listener,
                                                     final ProgressMonitor theMonitor) throws IOException {
         // Wraps the writer so each written quad advances the shared progress monitor.
         return IndexUpdaters.monitoring(ternaryIndexUpdater(theGroup, listener), theMonitor);
    }

    protected IndexUpdater<Quad> ternaryIndexUpdater(final IndexOrderDependency theGroup,
                                                     final IndexListener<Quad> listener) throws IOException {
        final IndexOrder aOrder = theGroup.ternary();

        final IndexUpdater<Quad> aTernaryBuilder = indexUpdater(theGroup.ternary());

        final IndexListener<Quad> aBinaryUnaryBuilder = createCounter(theGroup);

        final IndexListenerList<Quad> aListeners = mListeners.get(aOrder);

        if (aBinaryUnaryBuilder != null) {
            // Binary, unary and context counts are only built for a non-transactional insert.
            // Otherwise this throws IllegalStateException.
            Preconditions.checkState(!mIsDelete && !mIsTransactional);
            aListeners.add(aBinaryUnaryBuilder);
        }

        if (listener != null) {
            aListeners.add(listener);
        }

        // A listener is attached only when there is at least one. An empty list is left off
        // entirely.
        if (!aListeners.isEmpty()) {
            aTernaryBuilder.listener(aListeners.asListener());
        }

        return aTernaryBuilder;
    }

    /**
     * Creates an index counter. An index counter maintains counts on the index sizes of different values
     *
     * @param theGroup the index groups for which to maintain counts
     * @return the created counter if binary, unary or context counts are maintained by the strategy, otherwise {@code null}
     * @throws java.io.IOException if there is an exception creating the index builder
     */
    public IndexListener<Quad> createCounter(IndexOrderDependency theGroup) throws IOException {
        IndexUpdater<BinaryCount> aBinaryUpdater = countIndexUpdater(theGroup.binary());
        IndexUpdater<UnaryCount> aUnaryUpdater = countIndexUpdater(theGroup.unary());

        IndexUpdater<ContextCount> aContextUpdater = countIndexUpdater(theGroup.context());

        // The order handed to the counter is binary if that updater exists, else unary if it
        // exists, else the group's context order. If that order is null, no counter is made.
        IndexOrder aOrder = aBinaryUpdater != null
                            ? theGroup.binary()
                            : aUnaryUpdater != null
                              ? theGroup.unary()
                              : theGroup.context();

        return aOrder == null
               ? null
               : IndexCounters.create(aOrder, aBinaryUpdater, aUnaryUpdater, aContextUpdater);
    }

    private <E extends IndexCount> IndexUpdater<E> countIndexUpdater(IndexOrder theOrder) throws IOException {
        // Orders that are null or not part of the strategy get no count writer, and their counts
        // are skipped.
        if (theOrder != null && mStrategy.getOrders().contains(theOrder)) {
            IndexUpdater<E> aUpdater = indexUpdater(theOrder);

            boolean aHasContext = mOptions.is(IndexOptions.BULK_LOADER_NAMED_GRAPHS);

            // With named graphs loaded, counts for orders that do not lead with the context pass
            // through an extra sorter first. SST files need their keys in sorted order.
            if (!theOrder.isContextFirst() && aHasContext){
                aUpdater = IndexUpdaters.sorting(aUpdater, mSorterFactory.createSorter(theOrder));
            }

            return aUpdater;
        }

        return null;
    }

    private <T> IndexUpdater<T> indexUpdater(IndexOrder theOrder) throws IOException {
        final NativeIndex<T> aNativeIndex = getNativeIndex(theOrder);

        final long aChunkSize = mOptions.get(IndexOptions.BULK_LOAD_SST_CHUNK_SIZE);

        // Checked only when assertions are enabled. A chunk size of zero or less is otherwise
        // passed on as is.
        assert aChunkSize > 0;

        return new RocksBulkLoadInserter<>(aNativeIndex.newSstIndexWriter(
                mTxn,
                mSSTDirectory,
                aChunkSize,
                mIsTransactional,
                mIsDelete),
                                           !mIsDelete);
    }

    private <T> NativeIndex<T> getNativeIndex(final IndexOrder theOrder) {
        return NativeOrders.getNativeIndex(mNativeDb, theOrder);
    }
}
