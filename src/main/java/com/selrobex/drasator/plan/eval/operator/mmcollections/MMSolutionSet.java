package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.HashSet;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.DefaultHashSet;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSet;

import java.io.IOException;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * A solution sequence that spills to disk when the data no longer fits in the memory. Read-only hash-set.
 */
public class MMSolutionSet implements SolutionSet {

    /**
     * How large the set needs to be to be reset when using {@link MMSolutionSetBuilder#mayReset()}
     */
    private static final long RESET_THRESHOLD = 32000L;

    /**
     * Underlying hash set
     */
    private final HashSet mSet;

    /**
     * Solution IO to use
     */
    private final SolutionIO<Solution> mIO;

    /**
     * True after {@link #close()}
     */
    private boolean mClosed = false;

    /**
     * Create a new sequence, for use in the builder
     * @param theSet underlying set
     * @param theIO solution io
     */
    private MMSolutionSet(HashSet theSet, SolutionIO<Solution> theIO) {
        mSet = theSet;
        mIO = theIO;
        // Started on construction, so contains works straight away. close stops the set before
        // disposing it.
        mSet.start();
    }

    @Override
    public boolean contains(Solution theSolution) {
        // Calling contains after close fails with IllegalStateException rather than reaching a
        // disposed set.
        Preconditions.checkState(!mClosed, "Collection has been disposed");
        // The probe is encoded with the same IO the builder used. Matching goes through the set's
        // comparator, so with set variables only those variables decide membership.
        return mSet.contains(mIO.getReader(theSolution));
    }

    @Override
    public void close() {
        // close is idempotent; the set is stopped and disposed at most once.
        if (!mClosed) {
            mClosed = true;
            mSet.stop();
            mSet.dispose();
        }
    }

    /**
     * Builder for {@link MMSolutionSet} to use as a des-duplication filter
     */
    private static final class MMSolutionSetBuilder implements SolutionSet.SolutionSetBuilder, DistinctSolutionsFilter  {

        private final HashSet mSet;
        private final SolutionIO<Solution> mIO;
        /**
         * Counts every add call and only the addIfAbsent calls that inserted. This count drives
         * reset and mayReset.
         */
        private long mSize = 0;
        private boolean mSetBuilt = false;
        private boolean mClosed = false;

        /**
         * Create a new builder
         * @param theSpillingBufferSize in-memory size
         * @param theMemoryContext memory context
         * @param theFactory factory
         * @param theSetVars set variables
         * @param theTracker tracker
         * @param theDistinctSolutionsCount the number of distinct elements in the set
         */
        MMSolutionSetBuilder(int theSpillingBufferSize, MemoryContext theMemoryContext, SolutionFactory<?> theFactory, Set<Integer> theSetVars, OperationTracker theTracker, long theDistinctSolutionsCount) {
            final Comparator cmp;
            // With set variables, both the IO and the comparator cover only those variables. A
            // null set (the filterFactory path) compares whole solutions.
            if (theSetVars != null) {
                mIO = theFactory.variables(theSetVars).getSolutionIO();
                cmp = SolutionComparators.multiKey(Ints.toArray(theSetVars), mIO);
            } else {
                mIO = theFactory.getSolutionIO();
                cmp = SolutionComparators.allVars(mIO);
            }

            // The count is only a sizing hint. A value of zero or below means unknown and uses the
            // default sizing.
            mSet = theDistinctSolutionsCount > 0
                    ? new DefaultHashSet(theSpillingBufferSize, theMemoryContext, cmp, (int)theDistinctSolutionsCount, theTracker)
                    : new DefaultHashSet(theSpillingBufferSize, theMemoryContext, cmp, theTracker);
            mSet.createHashSet();
        }

        @Override
        public void add(Solution theSolution) throws OperatorException {
            assertOpen();

            try {
                mSet.put(mIO.getReader(theSolution));
                mSize++;
            } catch (IOException e) {
                throw new OperatorException(e);
            }
        }

        @Override
        public boolean addIfAbsent(Solution theSolution) throws OperatorException {
            assertOpen();

            try {
                // Size grows only when putIfAbsent reports a new element, so duplicates leave it
                // unchanged.
                if (mSet.putIfAbsent(mIO.getReader(theSolution))) {
                    mSize++;
                    return true;
                }
            } catch (IOException e) {
                throw new OperatorException(e);
            }

            return false;
        }

        @Override
        public SolutionSet build() throws OperatorException {
            assertOpen();
            // Ownership of mSet passes to the built MMSolutionSet. From now on, close on the
            // builder no longer disposes it.
            mSetBuilt = true;
            return new MMSolutionSet(mSet, mIO);
        }

        @Override
        public long size() {
            return mSize;
        }

        @Override
        public void close() {
            // A no-op once a set has been built, because disposing would break the built set.
            if (!mSetBuilt && !mClosed) {
                mClosed = true;
                mSet.dispose();
            }
        }

        private void assertOpen() {
            Preconditions.checkState(!mClosed, "Set has been closed");
        }

        @Override
        public void reset() {
            assertOpen();
            // Reset is refused after build because clearing would empty the set now owned by the
            // built MMSolutionSet.
            Preconditions.checkState(!mSetBuilt, "Builder cannot be reset after it had built a set");
            // An empty set is not reset.
            if (mSize > 0) {
                mSet.reset();
                mSize = 0;
            }
        }

        @Override
        public void mayReset() {
            // Clears only above RESET_THRESHOLD. At 32000 entries nothing happens, while at 32001
            // the set is cleared and the size drops to 0.
            if (mSize > RESET_THRESHOLD) {
                reset();
            }
        }

        @Override
        public void dispose() {
            close();
        }
    }

    /**
     * Gets a factory to be used by the SetUseStrategy to create set-builders for the given variables or all of the variables if the given set is not specified.
     * @param theSpillingBufferSize of the builders
     * @param theMemoryContext to build within
     * @param theFactory to generate new solutions with
     * @param theSetVars to base the comparator on, or all the variables if not specified
     * @param theDistinctSolutionsCount the number of distinct solutions in the set if known
     * @return a factory for {@link SolutionSet.SolutionSetBuilder}s
     */
    public static SolutionSet.SolutionSetBuilderFactory setFactory(int theSpillingBufferSize, MemoryContext theMemoryContext, SolutionFactory<?> theFactory, Set<Integer> theSetVars, long theDistinctSolutionsCount) {
        return theTracker -> new MMSolutionSetBuilder(theSpillingBufferSize, theMemoryContext, theFactory, theSetVars, theTracker, theDistinctSolutionsCount);
    }

    /**
     * Get a factory for distinct-filter builders
     * @param theSpillingBufferSize to use
     * @param theMemoryContext to use
     * @param theMemoryTypeUsageStrategy to use
     * @param theFactory to use
     * @param theDistinctSolutionsCount the number of distinct solutions in the set if known
     * @return a factory for distict filters
     */
    public static DistinctSolutionsFilterFactory filterFactory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, SolutionFactory<?> theFactory, long theDistinctSolutionsCount) {
        // Filter builders pass null set variables, so duplicates are judged on all variables.
        return theTracker -> new MMSolutionSet.MMSolutionSetBuilder(theSpillingBufferSize, theMemoryContext, theFactory, null, theTracker, theDistinctSolutionsCount);
    }

}
