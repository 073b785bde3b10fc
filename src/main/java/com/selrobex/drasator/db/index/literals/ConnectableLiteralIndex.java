/*
 * Keeps a per-database literal index that connections can use. It pairs a main index built from
 * the database's data with an in-memory differential index that collects literals from committed
 * transactions. initialize and optimize rebuild the main index inside a read transaction over the
 * data index. indexChanges runs after each commit and either adds to the differential index,
 * replaces the main index after a clear, or merges the differential index into the main one once
 * it passes a configured limit. openConnection hands out ConnectableLiteralIndexConnection objects
 * while the index is usable and a do-nothing connection once it is DIRTY; initialize must run
 * before optimize or openConnection, and close ends all use.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.tx.api.Transaction;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public class ConnectableLiteralIndex<I extends LiteralIndex> implements Connectable, Optimizable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableLiteralIndex.class);

    private final ConnectableMetadata mMetadata;

    private final Index mIndex;

    private final LiteralIndex.LiteralIndexFactory<I> mLiteralIndexBuilderFactory;

    private final KernelProcessManager mProcessManager;

    /**
     * Main index; replaced on rebuild, clear and merge, with the replaced instance closed each
     * time, and set to null by close.
     */
    private I mLiteralIndex;
    /**
     * Literals from committed transactions since the main index was last rebuilt or merged;
     * getIndex layers it over the main index.
     */
    private final MutableLiteralIndex mDiffLiteralIndex;
    private final LiteralEntryFactory mLiteralEntryFactory;

    /**
     * Checked by assertOpen, which every public entry point except indexChanges calls first.
     */
    private boolean mClosed = false;

    /**
     * Set by the first initialize call; optimize and openConnection refuse to run until then.
     */
    private boolean mInitialized = false;

    public ConnectableLiteralIndex(ConnectableMetadata theMetadata,
                                   Index theIndex,
                                   LiteralIndex.LiteralIndexFactory<I> theBuilderFactory,
                                   KernelProcessManager theProcessManager) {
        mMetadata = theMetadata;
        mIndex = theIndex;
        mLiteralIndexBuilderFactory = theBuilderFactory;
        mProcessManager = theProcessManager;
        // Entries are made against the data index's mappings, with a predicate that flags literals
        // whose datatype is a numeric XML datatype.
        mLiteralEntryFactory = new LiteralEntryFactory.Simple(mIndex.getMappings(), l -> XMLDatatypes.isNumericDatatype(l.datatype()));
        mDiffLiteralIndex = new SortedSetLiteralIndex(mLiteralEntryFactory);
        // assign a no op index until initialize is called
        mLiteralIndex = noopIndex();
    }

    /**
     * True only when the INDEXED_DATA_PROPERTIES option is non-empty and does not contain the
     * "none" tag.
     */
    private boolean arePropertiesToIndex() {
        var properties = mMetadata.get(LiteralIndexOptions.INDEXED_DATA_PROPERTIES);
        return !properties.isEmpty() && !properties.contains("tag:drasator:api:property:none");
    }

    /**
     * Return a function that can create {@link LiteralEntry} for the given statement. If the statement should
     * not be indexed it returns null for that statement.
     */
    Function<Statement, LiteralEntry> getLiteralEntryCreator() {
        var properties = mMetadata.get(LiteralIndexOptions.INDEXED_DATA_PROPERTIES);
        if (properties.isEmpty() || properties.contains("tag:drasator:api:property:none")) {
            return s -> null;
        }

        // The "all" tag makes every predicate eligible; otherwise each configured string becomes
        // an IRI and only those predicates qualify. For example, with a single configured property
        // age, a statement with predicate age and a literal object yields an entry, while one with
        // an IRI object or another predicate yields null. The options are read on every call, so
        // each creator reflects the settings current at that time.
        var indexAll = properties.contains("tag:drasator:api:property:all");
        var indexable =
            indexAll ? Collections.<IRI>emptySet() : properties.stream().map(Values::iri).collect(Collectors.toSet());

        return s -> {
            if (s.object() instanceof Literal && (indexAll || indexable.contains(s.predicate()))) {
                return mLiteralEntryFactory.create((Literal)s.object());
            }
            return null;
        };
    }


    /**
     * Built from no entries with empty metadata and a dummy liveness, then asked to move from
     * CLEAN to DIRTY so it is not treated as an up-to-date index.
     */
    private I noopIndex() {
        // build an empty one
        var noop = mLiteralIndexBuilderFactory.create(Metadata.empty(), Liveness.dummy()).build(new LiteralEntry[0]);
        noop.setState(LiteralIndexState.CLEAN, LiteralIndexState.DIRTY);
        return noop;
    }



    /**
     * Closes the current main index before anything else, so callers must assign the result back
     * to mLiteralIndex. Every failure path, including having no properties to index, returns an
     * empty no-op index instead of throwing.
     */
    private I rebuild(Liveness theAlive) {
        AutoCloser.close(mLiteralIndex);

        if (!arePropertiesToIndex()) {
            LOGGER.debug("No properties to index literal values");
            return noopIndex();
        }

        LOGGER.debug("Rebuilding the literal index for the {} database", mIndex.getName());
        // The build runs as a LiteralIndexing process under theAlive, closed when the try block
        // ends, and reads the data inside a transaction opened by IndexUtils.doInTx.
        try (var m = mProcessManager.create(ProcessType.LiteralIndexing)
                                .parent(theAlive)
                                .build()) {

            return IndexUtils.doInTx(mIndex, reader -> {
                var options = mMetadata.get();
                if (options.is(DatabaseOptions.PROGRESS_MONITOR_ENABLED)) {
                    // With progress reporting on, the monitor starts at zero and its maximum is
                    // raised to the builder's estimate for this reader before building. It reports
                    // both to the log at INFO and to the process reporter.
                    var monitor = ProgressMonitor.builder("Literals index")
                                            .maxProgress(0L)
                                            .output(IoBuilder.forLogger(LiteralIndex.class)
                                                         .setLevel(Level.INFO)
                                                         .buildPrintStream())
                                            .reportingDelegate(m.reporter())
                                            .build();
                    var b = mLiteralIndexBuilderFactory.create(options, Liveness.wrap(m, monitor));
                    monitor.incrementMaxProgress(b.getMaxProgress(reader));
                    return b.build(reader);
                }
                else {
                    return mLiteralIndexBuilderFactory.create(options, m).build(reader);
                }
            });
        }
        catch (Exception e) {
            // Any build error is logged with its root cause and leaves an empty no-op index in
            // place, so openConnection then hands out only no-op connections.
            LOGGER.error("Error building a literal index for the {} database: {}", mIndex.getName(), ExceptionUtils.getRootCauseMessage(e), e);
            return noopIndex();
        }
    }

    @Override
    public void initialize(Liveness theAlive) {
        assertOpen();
        // Only the first call does anything, and the flag is set before the rebuild. An index
        // already CLEAN is kept; the one assigned in the constructor normally is not, so the first
        // call rebuilds.
        if (!mInitialized) {
            mInitialized = true;
            if (mLiteralIndex.getState() != LiteralIndexState.CLEAN) {
                mLiteralIndex = rebuild(theAlive);
            }
        }
    }

    private void assertOpen() {
        Preconditions.checkState(!mClosed, "Already closed");
    }

    private void assertInitialized() {
        Preconditions.checkState(mInitialized, "Literal index must be initialized");
    }

    @Override
    public void optimize(Metadata options, Liveness theAlive) throws Exception {
        assertOpen();
        assertInitialized();
        // A full rebuild already contains every committed change, so the differential entries are
        // dropped right after it.
        mLiteralIndex = rebuild(theAlive);
        resetDifferentialIndex();
    }

    private void resetDifferentialIndex() {
        mDiffLiteralIndex.clear();
    }

    @Override
    public void close() throws Exception {
        // Safe to call repeatedly; both indexes are closed together on the first call only.
        if (!mClosed) {
            mClosed = true;
            AutoCloser.close(mLiteralIndex, mDiffLiteralIndex);
            mLiteralIndex = null;
        }
    }

    @Override
    public ConnectableConnection openConnection(final ConnectionContext theContext) throws Exception {
        Preconditions.checkNotNull(theContext, "Missing connection context");
        assertOpen();
        assertInitialized();
        // A DIRTY index cannot answer queries, so the returned connection offers no rewritings and
        // records nothing from transactions until optimize rebuilds the index.
        if (mLiteralIndex.getState() == LiteralIndexState.DIRTY) {
            LOGGER.debug("Literal index is not up-to-date");
            return new NoOpConnection();
        }
        else {
            return new ConnectableLiteralIndexConnection(this);
        }
    }

    @VisibleForTesting
    Index getRDFIndex() {
        return mIndex;
    }

    @VisibleForTesting
    public LiteralIndex getIndex() {
        // With no pending differential entries the main index is returned directly; otherwise a
        // combined view, so readers see committed literals that are not merged yet.
        return mDiffLiteralIndex.size() == 0 ? mLiteralIndex : CombinedLiteralIndex.of(mLiteralIndex, mDiffLiteralIndex);
    }

    @VisibleForTesting
    long getDifferentialIndexSize() {
        return mDiffLiteralIndex.size();
    }

    long getMaxSize() {
        // Per-transaction limit on collected literals, enforced by
        // ConnectableLiteralIndexConnection.addLiterals.
        return mMetadata.get(LiteralIndexOptions.LITERAL_INDEX_MAX_SIZE).longValue();
    }

    /**
     * Called after the index write transaction is committed successfully
     *
     * NOTE: the method should never throw an exception as the transaction already committed to rdf index
     */
    public synchronized void indexChanges(final List<LiteralEntry> theLiterals, final ConnectableLiteralIndexConnection.State theTxState, final CancelCheck theCheck) {
        // Once the main index is DIRTY, committed changes are ignored until optimize rebuilds it.
        if (mLiteralIndex.getState() == LiteralIndexState.DIRTY) {
            return;
        }

        // DIRTY and CLOSED transaction states fall to the default branch and change nothing.
        switch (theTxState) {
            case ADD:
            case STALE:
            case CLEAR_ADD:
            case CLEAR_ADD_STALE:
                LOGGER.debug("Adding {} literals to the differential index for database '{}' (the current dx index size is {})",
                             theLiterals.size(), mIndex.getName(), mDiffLiteralIndex.size());
                // A clear in the transaction means the buffered literals are the whole new
                // content, so the main index is rebuilt from them alone and the differential
                // entries are discarded.
                if (theTxState == ConnectableLiteralIndexConnection.State.CLEAR_ADD || theTxState == ConnectableLiteralIndexConnection.State.CLEAR_ADD_STALE) {
                    // discard all the difference
                    // clear the LiteralIndex and add the current values
                    LOGGER.debug("Clearing the literal index and adding {} entries to it directly", theLiterals.size());
                    AutoCloser.close(mLiteralIndex);
                    // create a new index with theLiterals
                    mLiteralIndex = mLiteralIndexBuilderFactory.create(mMetadata.get(), Liveness.wrap(theCheck))
                                            .build(theLiterals);
                    resetDifferentialIndex();
                }
                else {
                    mDiffLiteralIndex.add(theLiterals);
                }

                // check diff index and merge to the current index
                if (mDiffLiteralIndex.size() > mMetadata.get(LiteralIndexOptions.DIFFERENTIAL_INDEX_MAX_SIZE).intValue()) {
                    final I oldLiteralIndex = mLiteralIndex;
                    try {
                        LOGGER.debug("Merging the dx literal index to the main for db '{}'", mIndex.getName());
                        final LiteralIndex.Builder<I> builder = mLiteralIndexBuilderFactory.create(mMetadata.get(), Liveness.wrap(theCheck));
                        // The differential entries are built into their own index with the same
                        // builder, which then merges it with the current main index.
                        final I dxLiteralIndex = builder.build(mDiffLiteralIndex.toArray(LiteralEntry[]::new));

                        // use the opportunity just to merge and reset the diff index
                        mLiteralIndex = builder.merge(oldLiteralIndex, dxLiteralIndex,
                                                                   ProgressMonitor.silent());

                        LOGGER.debug("Main literal index size: {}", mLiteralIndex.size());
                    }
                    catch (IndexException e) {
                        // If the build or merge throws, mLiteralIndex is still the old instance;
                        // marking it DIRTY stops later connections from using it.
                        LOGGER.error("Error while merging the differential literal index for db '{}'", mIndex.getName(), e);
                        mLiteralIndex.markDirty();
                    }
                    finally {
                        // The old main index is closed only when a new one replaced it. The
                        // differential entries are cleared in every case, since they are either
                        // merged or the index is now dirty.
                        if (mLiteralIndex != oldLiteralIndex) {
                            AutoCloser.close(oldLiteralIndex);
                        }
                        resetDifferentialIndex();
                    }
                }

                // if we know the index could be stale, update the state
                if (theTxState == ConnectableLiteralIndexConnection.State.STALE || theTxState == ConnectableLiteralIndexConnection.State.CLEAR_ADD_STALE) {
                    // Removals may have left literals whose statements are gone, so the index is
                    // asked to move from CLEAN to STALE.
                    mLiteralIndex.setState(LiteralIndexState.CLEAN, LiteralIndexState.STALE);
                }
                break;
            default:
                break;
        }
    }


    /**
     * A no op connection doesn't do anything because the literal index is in invalid state
     */
    private static final class NoOpConnection implements ConnectableConnection {

        @Override
        public <T> Optional<T> as(final Class<T> theType, final Options theOptions) {
            return Optional.empty();
        }

        @Override
        public boolean isOpen() {
            // Reports itself open even though it holds no state, so the close call has nothing to
            // release.
            return true;
        }

        @Override
        public void close() {

        }

        @Override
        public Set<QueryRewriting> getQueryRewritings() {
            return ImmutableSet.of();
        }

        @Override
        public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {

        }

        @Override
        public Options getConnectionProperties() {
            return Options.empty();
        }

        @Override
        public void join(Transaction theTransaction) {

        }
    }
}
