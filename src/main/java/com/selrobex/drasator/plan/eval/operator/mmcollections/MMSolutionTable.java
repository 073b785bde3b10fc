package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.HashTable;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.hashtable.DefaultHashTable;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Iterators;

/**
 * A solution table implementation based on memory-manager
 */
public class MMSolutionTable implements SolutionTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(MMSolutionTable.class);
    /**
     * How large the set needs to be to be reset when using {@link Builder#mayReset()}
     */
    private static final long RESET_THRESHOLD = 32000L;

    /**
     * Hash table implementation
     */
    private final HashTable mHashTable;

    /**
     * Table size
     */
    private final long mSize;

    /**
     * Has the table been started
     */
    private boolean mStarted = false;

    /**
     * Has the table been closed
     */
    private boolean mClosed = false;

    /**
     * Solution IO object
     */
    private final SolutionIO<Solution> mSolutionIO;

    /**
     * closes the table
     */
    private final boolean mCloseTable;

    /**
     * Reusable iterator to skip creation of multiple iterators
     */
    private final ReusableTapeToSolutionIterator<TapeIterator<?>> mLookupIterator;

    /**
     * Create a new table
     * @param theTable hash-table implementation
     * @param theIO solution IO
     * @param theSize table size
     * @param theCloseTable closes hash-table
     */
    private MMSolutionTable(HashTable theTable, SolutionIO<Solution> theIO, long theSize, boolean theCloseTable) {
        LOGGER.debug("Creating a sequence {}", getClass());
        mHashTable = theTable;
        mSolutionIO = theIO;
        mSize = theSize;
        mCloseTable = theCloseTable;
        // One iterator object is shared by iterator() and compatibleWith(). Each call retargets
        // it, so only one iteration over this table can be in progress at a time.
        mLookupIterator = new ReusableTapeToSolutionIterator<>(mSolutionIO);
    }

    @Nonnull
    @Override
    public CloseableIterator<Solution> iterator() {
        // The table is started lazily on first access and stays started until an iterator() result
        // is closed.
        if (!mStarted) {
            mHashTable.start();
            mStarted = true;
        }

        mLookupIterator.setTapeIterator(mHashTable.keys());
        // Closing this iterator closes the key tape, stops the table and clears mStarted, so the
        // next access starts the table again.
        return CloseableIterator.onClose(mLookupIterator, () -> {
            mLookupIterator.close();
            mHashTable.stop();
            mStarted = false;
        });
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public CloseableIterator<Solution> compatibleWith(Solution theSoln) throws OperatorException {
        if (!mStarted) {
            mHashTable.start();
            mStarted = true;
        }

        // The lookup matches on the key-variable comparator only, so it returns every entry that
        // shares the key variables with theSoln.
        mLookupIterator.setTapeIterator(mHashTable.lookUpByKey(mSolutionIO.getReader(theSoln)));

        // This returns the shared iterator itself, and closing it does not stop the table. Any
        // later lookup or iterator() call replaces its contents.
        return mLookupIterator;
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public void close() throws OperatorException {
        // Flyweight tables (mCloseTable false) never stop or dispose the hash table. The builder
        // keeps it and releases it through disposeSequence.
        if (!mClosed && mCloseTable) {
            LOGGER.debug("Disposing of sequence {}", getClass());
            mClosed = true;
            mHashTable.stop();
            mHashTable.dispose();
        }
    }

    @Override
    public boolean contains(Solution theSolution) throws OperatorException {
        // The key lookup narrows the candidates, and equals on the full solution decides the
        // result.
        return Iterators.contains(compatibleWith(theSolution), theSolution);
    }

    /**
     * Default memory manager based builder
     * @param theSpillingBufferSize buffer size
     * @param theMemoryContext memory context
     * @param theMemoryTypeUsageStrategy memory strategy
     * @param theTracker operation tracker
     * @param theFactory solution factory
     * @param theKeyVars variables to use as comparison key
     * @param theEstimatedCardinality estimation on the number of entries
     * @return an unbuilt table builder
     */
    public static SolutionTableBuilder builder(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theTracker, SolutionFactory<?> theFactory, int[] theKeyVars, long theEstimatedCardinality) {
        return new Builder(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theFactory, theKeyVars, theEstimatedCardinality, theTracker);
    }

    /**
     * Get a new table builder factory
     * @param theSpillingBufferSize buffer size
     * @param theMemoryContext memory context
     * @param theMemoryTypeUsageStrategy memory usage strategy
     * @param theFactory factory of new solutions
     * @param theKeyVars variables to use as comparison key
     * @param theEstimatedCardinality estimation on the number of entries
     * @return a factory for bulders
     */
    public static SolutionTableBuilderFactory<?> factory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, SolutionFactory<?> theFactory, int[] theKeyVars, long theEstimatedCardinality) {
        // The lambda parameter is the OperationTracker handed to the builder.
        return theCancelHook -> builder(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCancelHook, theFactory, theKeyVars, theEstimatedCardinality);
    }

    /**
     * Builder for a memory manager table
     */
    private final static class Builder extends AbstractBuilder<HashTable> implements SolutionTableBuilder, SolutionSequence.ResettableBuilder {

        final Comparator mDefaultComparator;
        final long mEstimatedCardinality;

        /**
         * Create a new builder
         * @param theSpillingBufferSize in-memory buffer size
         * @param theMemoryContext memory context
         * @param theMemoryTypeUsageStrategy memory type
         * @param theFactory solution factory
         * @param theKeyVars comparison key variables
         * @param theEstimatedCardinality cardinality estimation
         * @param theTracker tracker
         */
        Builder(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, SolutionFactory<?> theFactory, int[] theKeyVars, long theEstimatedCardinality, OperationTracker theTracker) {
            super(theFactory.getSolutionIO(), theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);
            // The comparator covers only the key variables. It is the hash-table key for both
            // inserts and lookUpByKey.
            mDefaultComparator = SolutionComparators.multiKey(theKeyVars, mSolutionIO);
            mEstimatedCardinality = theEstimatedCardinality;
        }

        @Override
        public SolutionTable build() throws OperatorException {
            preBuild();

            // With no entries, an empty table is returned even if a hash table exists. The hash
            // table stays with the builder.
            return mSize == 0 ? SolutionTables.empty() : new MMSolutionTable(mSequence, mSolutionIO, mSize, true);
        }

        @Override
        public void reset() {
            // mBuilt is cleared whether or not a table exists. Entries and size are cleared only
            // when one was created.
            mBuilt = false;
            if (mSequence != null) {
                mSequence.reset();
                mSize = 0;
            }
        }

        @Override
        public void mayReset() {
            // Above 32000 entries the table is emptied. Otherwise the entries and mSize are kept
            // and the table is only stopped, so the next build holds the old entries plus any new
            // ones.
            if (mSize > RESET_THRESHOLD) {
                reset();
            } else if (mSequence != null) {
                mBuilt = false;
                mSequence.stop();
            }
        }

        @Override
        public SolutionTable buildFlyweight() {
            // Shares mSequence with the builder without transferring it. A later reset or add
            // changes what this table sees.
            return mSize == 0 ? SolutionTables.empty() : new MMSolutionTable(mSequence, mSolutionIO, mSize, false);
        }

        @Override
        HashTable initSequence(int theSpillingBufferSize, MemoryContext theMemoryContext, OperationTracker theTracker) {
            final HashTable t;
            // The estimate is used as a capacity hint only when positive and within the int range.
            if (mEstimatedCardinality > 0 && mEstimatedCardinality <= Integer.MAX_VALUE) {
                t = new DefaultHashTable(theSpillingBufferSize, theMemoryContext, mDefaultComparator, (int) mEstimatedCardinality, theTracker);
            } else {
                t = new DefaultHashTable(theSpillingBufferSize, theMemoryContext, mDefaultComparator, theTracker);
            }
            t.createHashTable();
            return t;
        }

        @Override
        void disposeSequence() {
            LOGGER.debug("Disposing of sequence via builder {}", getClass());

            // Stopped before disposal, in the same order as MMSolutionTable.close.
            mSequence.stop();
            mSequence.dispose();
        }

        @Override
        void add(ByteReader theSolution) throws IOException {
            mSequence.put(theSolution);
        }

    }
}
