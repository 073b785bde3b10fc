/*
 * Stores solutions in a memory-managed array sorted ascending by the long of one sort variable and
 * returns them through a skipping iterator on that variable. The static factory returns a function
 * from an OperationTracker to a Builder. The builder's initSequence creates the array and points
 * its comparable offset at the sort key's long index. build runs preBuild and wraps the array, or
 * returns an empty sequence when no array exists.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.sorted.LongOptimizedSortableArrayImpl;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.LongOptimizedSortableArray;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;

public class SortedMMSolutionSequence extends AbstractMMSolutionSequence<LongOptimizedSortableArray> implements SolutionSequence.SortedSolutionSequence {

    private final int mSortKey;

    private SortedMMSolutionSequence(LongOptimizedSortableArray theArray, int theSortKey, ElementIO<Solution> theIO) {
        super(theArray, theIO);
        mSortKey = theSortKey;
    }

    @Override
    public int sortKey() {
        return mSortKey;
    }

    @Override
    public SkippingIterator<Solution> iterator() {
        // Passes a method reference instead of an iterator, so each reset of the returned iterator
        // gets a fresh tape iterator from the array.
        return new SkippingTapeToSolutionIterator(mDataArray::getSkippingTapeIterator, mSortKey, mSolutionIO);
    }

    public static SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> factory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, SolutionFactory<?> theSolutionFactory, int theSortKey) {
        return (theTracker) -> new Builder(theSolutionFactory.getSolutionIO(), theSortKey, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);
    }

    private static class Builder extends AbstractMMSolutionSequence.Builder<LongOptimizedSortableArray> implements SolutionSequence.SortedBuilder  {

        private final int mSortKey;

        Builder(SolutionIO<Solution> theSolutionIO, int theSortKey, int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theTracker) {
            super(theSolutionIO, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);
            mSortKey = theSortKey;
        }

        @Override
        LongOptimizedSortableArray initSequence(int theSpillingBufferSize, MemoryContext theMemoryContext, OperationTracker theTracker) {
            // Ascending order under the default long comparator sorts solutions by the raw stored
            // long of the sort variable, not by the value it maps to. The comparable offset is set
            // on the array only after createArray has run.
            LongOptimizedSortableArray aArray = new LongOptimizedSortableArrayImpl(theSpillingBufferSize, theMemoryContext, SortOrder.ASC, LongComparator.DEFAULT, theTracker);
            aArray.createArray();
            aArray.setComparableLongOffset(mSolutionIO.getLongIndex(mSortKey));
            return aArray;
        }

        @Override
        public SolutionSequence.SortedSolutionSequence build() throws OperatorException {
            preBuild();
            return mSequence == null ? SolutionSequences.empty() : new SortedMMSolutionSequence(mSequence, mSortKey, mSolutionIO);
        }
    }
}
