/*
 * Wraps another aggregate so that it sees only rows whose variable ID is accepted as new in the
 * current group. Each batch's selection is compacted in place to the accepted rows, narrowed with
 * select, and then passed to the delegate. With no filter factory, IDs must arrive in increasing
 * order and only the last accepted ID is kept. Otherwise a DistinctLongsFilter from the factory
 * decides through add. reset clears this state and the delegate, and close closes the filter and
 * the delegate.
 */
package com.selrobex.drasator.plan.eval.vector.aggregates;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.filter.expr.Variable;

public final class DistinctLongBatchAggregate implements BatchAggregate {

    private final BatchAggregate mDelegate;
    private final Variable mVariable;
    /**
     * Starting at Long.MIN_VALUE makes the first ID above it pass in sorted mode.
     */
    private long mPreviousValue = Long.MIN_VALUE;
    private final DistinctLongsFilter mFilter;

    private DistinctLongBatchAggregate(BatchAggregate theDelegate, Variable theVariable, DistinctLongsFilterFactory theFilterFactory) {
        mDelegate = theDelegate;
        mVariable = theVariable;
        // A null factory is what selects sorted mode, since testValue then falls back to comparing
        // against mPreviousValue.
        mFilter = theFilterFactory != null ? theFilterFactory.create() : null;
    }

    public static DistinctLongBatchAggregate sorted(BatchAggregate theDelegate, Variable theVariable) {
        return new DistinctLongBatchAggregate(theDelegate, theVariable, null);
    }

    public static DistinctLongBatchAggregate unsorted(BatchAggregate theDelegate, Variable theVariable,
                                                      DistinctLongsFilterFactory theFilterFactory) {
        return new DistinctLongBatchAggregate(theDelegate, theVariable, theFilterFactory);
    }

    /**
     * In sorted mode, IDs 5, 5, 7, 6 give accept, reject, accept, reject: 6 is rejected because it
     * is not above the stored 7.
     */
    private boolean testValue(long value) {
        if (mFilter != null) {
            return mFilter.add(value);
        } else {
            if (value > mPreviousValue) {
                mPreviousValue = value;
                return true;
            }
        }
        return false;
    }

    @Override
    public void aggregate(SolutionBatch batch) {
        // When the selection was not mutated, the loop reads the column by position instead of
        // through sel.
        boolean wasMutated = batch.isSelectionMutated();
        // The writable selection is overwritten with kept entries; outIdx never passes inIdx, so
        // no entry is overwritten before it is read.
        short[] sel = batch.getRWSelection();
        long[] col = batch.getROColumn(mVariable.getName());
        short outIdx = 0;
        short size = batch.size();

        if (wasMutated) {
            for (short inIdx = 0; inIdx < size; ++inIdx) {
                if (testValue(col[sel[inIdx]])) {
                        sel[outIdx++] = sel[inIdx];
                    }
            }
        } else {
            for (short inIdx = 0; inIdx < size; ++inIdx) {
                if (testValue(col[inIdx])) {
                    sel[outIdx++] = sel[inIdx];
                }
            }
        }
        // If no row survives, the delegate is skipped; otherwise, for sorted IDs 5, 5, 7, 6 at
        // positions 0 to 3, sel starts 0, 2 and select narrows the batch to two rows.
        if (outIdx > 0) {
            batch.select((short) 0, outIdx);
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
        mPreviousValue = Long.MIN_VALUE;
        if (mFilter != null) mFilter.reset();
    }

    @Override
    public void close() {
        // mFilter is null in sorted mode, and it is passed to AutoCloser alongside the delegate.
        AutoCloser.close(mFilter, mDelegate);
    }
}
