/*
 * Adapts a tape iterator that can skip into a skipping iterator of solutions ordered on one
 * variable. The parent class decodes each tape element into a solution. Skipping and ordering both
 * use the long value of the sort variable.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.structure.LongOptimizedSkippingIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;

import java.util.Comparator;
import java.util.function.Supplier;

final class SkippingTapeToSolutionIterator extends TapeToSolutionIterator<LongOptimizedSkippingIterator> implements SkippingIterator<Solution> {

    private final int mSortVar;

    private final SolutionComparator mComparator;

    SkippingTapeToSolutionIterator(Supplier<? extends LongOptimizedSkippingIterator> theStartSupplier, int theSortVarName, ElementIO<Solution> theIO) {
        super(theStartSupplier, theIO);
        mSortVar = theSortVarName;
        mComparator = new SolutionComparator(mSortVar);
    }

    @Override
    public boolean skipTo(Solution theTarget) {
        // Skips by the target's long for the sort variable alone; no other variable of the target
        // solution plays any part.
        return mIterator.skipTo(theTarget.get(mSortVar));
    }

    @Override
    public Comparator<Solution> comparator() {
        return mComparator;
    }

    @Override
    public long estimatedSize() {
        return -1;
    }
}
