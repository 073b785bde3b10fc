/*
 * Wraps an aggregate so that it sees only rows a DistinctBatchFilter lets through. aggregate
 * filters the whole batch, which writes the kept rows from output index 0. It then narrows the
 * selection to that count and forwards the batch unless the count is zero. The sorted factory
 * wraps the given filter in DistinctSortedBatchFilter keyed on the variable, so distinct state is
 * restarted for each sort value. reset and close reach both the filter and the delegate.
 */
package com.selrobex.drasator.plan.eval.vector.aggregates;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.eval.vector.collection.DistinctBatchFilter;
import com.selrobex.drasator.plan.filter.expr.Variable;

public final class DistinctSolutionBatchAggregate implements BatchAggregate {

    private final BatchAggregate mDelegate;
    private final DistinctBatchFilter mFilter;

    private DistinctSolutionBatchAggregate(BatchAggregate theDelegate, DistinctBatchFilter filter) {
        mDelegate = theDelegate;
        mFilter = filter;
    }

    public static DistinctSolutionBatchAggregate sorted(BatchAggregate theDelegate, Variable theVariable,
                                                        DistinctBatchFilter theFilter) {
        // The given filter must not already be a sorted wrapper, because it is wrapped here.
        assert !(theFilter instanceof DistinctSortedBatchFilter);
        return new DistinctSolutionBatchAggregate(theDelegate,
                                                  new DistinctSortedBatchFilter(theFilter,
                                                                                SortType.by(theVariable.getName())));
    }

    public static DistinctSolutionBatchAggregate unsorted(BatchAggregate theDelegate,
                                                          DistinctBatchFilter theFilterFactory) {
        return new DistinctSolutionBatchAggregate(theDelegate, theFilterFactory);
    }

    @Override
    public void aggregate(SolutionBatch batch) {
        // The return value is the number of rows kept, written into the selection from position 0.
        short outSize = mFilter.filter(batch, (short) 0, batch.size(), (short) 0);
        if (outSize > 0) {
            // select narrows the batch to the kept prefix before the delegate sees it.
            batch.select((short) 0, outSize);
            mDelegate.aggregate(batch);
        }
    }

    @Override
    public void computeResult(int outVar, short outRow, SolutionBatch resultBatch) {
        mDelegate.computeResult(outVar, outRow, resultBatch);
    }

    @Override
    public void reset() {
        mDelegate.reset();
        mFilter.reset();
    }

    @Override
    public void close() {
        AutoCloser.close(mFilter, mDelegate);
    }
}
