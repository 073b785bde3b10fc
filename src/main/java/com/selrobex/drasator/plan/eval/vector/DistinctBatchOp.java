/*
 * Removes duplicate solutions from its argument's batches in one of two modes. If the argument is
 * simply sorted and binds only its sort key, no filter is built: each value is compared with the
 * last one emitted, and the argument is skipped past that value before each pull. Otherwise a
 * DistinctBatchFilter from the context's batch sequence does the work, wrapped in a sorted variant
 * when there is a sort key. mCurrentSortValue is shared state across batches, and both
 * performStateReset and computeSkipTo clear it.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.eval.vector.aggregates.DistinctSortedBatchFilter;
import com.selrobex.drasator.plan.eval.vector.collection.DistinctBatchFilter;
import com.selrobex.drasator.plan.eval.vector.collection.SimpleDistinctBatchFilter;

import java.util.Set;

public final class DistinctBatchOp extends AbstractSkippingUnaryBatchOp {
    /**
     * Sentinel meaning that no value has been emitted yet in single-variable mode.
     */
    private static final long MIN_SORT_VALUE = Long.MIN_VALUE;
    /**
     * Carried across batches, so that a run of equal values spanning a batch boundary is emitted
     * only once.
     */
    private long mCurrentSortValue = MIN_SORT_VALUE;
    private final DistinctBatchFilter mFilter;
    /**
     * Passed to the distinct filter as its expected count, narrowed to int.
     */
    private final long mDistinctCount;

    public DistinctBatchOp(BatchOpContext cxt, BatchOperator arg, long distinctSolutionCount) {
        super(cxt, arg);
        mDistinctCount = distinctSolutionCount;
        // For example, an argument sorted by var 5 that binds only {5} gets no filter and uses
        // filterSingleSortedVar.
        boolean bindsSingleVar = mArg.getSortType().isSimpleSorted() &&
                mArg.getVars().equals(Set.of(mArg.getSortType().getSingleSortKey()));
        mFilter = bindsSingleVar ? null : createFilter(arg);
    }

    /**
     * Constructor for arguments
     */
    private DistinctBatchOp(DistinctBatchOp distinct, BatchOperator arg) {
        super(distinct.mContext, arg);
        mDistinctCount = distinct.mDistinctCount;
        // Copying the last emitted value lets the copy continue deduplicating from the same
        // position.
        mCurrentSortValue = distinct.mCurrentSortValue;
        boolean bindsSingleVar = mArg.getSortType().isSimpleSorted() &&
                mArg.getVars().equals(Set.of(mArg.getSortType().getSingleSortKey()));
        mFilter = bindsSingleVar ? null : createFilter(arg);
    }

    private DistinctBatchFilter createFilter(BatchOperator arg) {
        Set<Integer> vars = arg.getVars();
        // With no variables, a SimpleDistinctBatchFilter with size hint -1 is used in place of the
        // context's distinct filter.
        if(vars.isEmpty()) {
            return new SimpleDistinctBatchFilter(vars, -1);
        } else {
            DistinctBatchFilter filter = mContext.getBatchSequence().distinct(mContext, vars, addCanceller(), (int) mDistinctCount);
            // A sort key of -1 means the argument is unsorted, so the plain filter is used;
            // otherwise it is wrapped to use the argument's sort type.
            return mSortKey == -1 ? filter : new DistinctSortedBatchFilter(filter, arg.getSortType());
        }
    }

    @Override
    public BatchOperator copyForArgument(BatchOperator theOperator) {
        // The copy assumes the new argument is sorted on the same key.
        assert mSortKey == theOperator.getSortType().getSingleSortKey();
        DistinctBatchOp op = new DistinctBatchOp(this, theOperator);
        op.mMemMetricsCollector = mMemMetricsCollector;
        return op;
    }

    /**
     * Apply filter for the only sorted column.
     * Assume column values are always increasing as new input comes in
     * Selection vector will contain only selected row indices at the beginning of input after calling this function
     *
     * @param batch input batch
     * @return number of rows selected
     */
    private short filterSingleSortedVar(SolutionBatch batch) {
        int size = batch.size();
        long[] column = batch.getROColumn(mSortKey);
        short[] selection = batch.getRWSelection();
        long currentSortVal = mCurrentSortValue;
        short outIdx = 0;
        // Compacts the selection in place. For example, values 3,3,4,4,7 with a current value of 3
        // keep only the 4 and the 7 at the front, return 2, and set the current value to 7.
        for(short inIdx = 0; inIdx < size; ++inIdx) {
            long val = column[selection[inIdx]];
            if(val != currentSortVal) {
                // Equal values are dropped and only larger ones are kept, so the whole method
                // depends on ascending input.
                assert val > currentSortVal : "Input argument is not sorted";
                currentSortVal = val;
                selection[outIdx++] = selection[inIdx];
            }
        }
        mCurrentSortValue = currentSortVal;
        return outIdx;
    }

    /**
     * Skip ahead on the argument past the current sort value in case only a single var is bound
     */
    private boolean bindSingleVarSkip() {
        // Returning true with no skip lets computeNext keep pulling batches. This happens when
        // there is no sort key, when a filter is in use, or when nothing has been emitted yet.
        if(mSortKey == -1 || mFilter != null || mCurrentSortValue == MIN_SORT_VALUE) {
            return true;
        }
        //Can skip directly to the next value
        long target = mCurrentSortValue == -1 ? 1 : mCurrentSortValue + 1;
        // A false result, meaning no row exists at or past the target, ends computeNext's loop
        // with endOfData.
        return mArg.skip(mSortKey, target);
    }

    @Override
    protected SolutionBatch computeNext() {
        while(bindSingleVarSkip()) {
            SolutionBatch batch = mArg.next();
            if(batch == null) {
                return endOfData();
            }
            short outSize;
            if(mFilter == null) {
                assert mSortKey != -1;
                outSize = filterSingleSortedVar(batch);
            } else {
                outSize = mFilter.filter(batch, (short) 0, batch.size(), (short) 0);
            }
            if(outSize != 0) {
                batch.select(0, outSize);
                return batch;
            }
            //No rows selected, progress to next batch
            mContext.releaseBatch(batch);
            mContext.getExecutionContext().check();
        }
        return endOfData();
    }

    @Override
    protected SolutionBatch computeSkipTo(int var, long value) {
        if(mFilter == null) {
            assert mCurrentSortValue <= value : "Skip target should always be ahead";
            // Forgets the last emitted value, so the first row at or after the skip target is
            // always emitted.
            mCurrentSortValue = MIN_SORT_VALUE;
        }
        if(!mArg.skip(var, value)) {
            return endOfData();
        }
        return computeNext();
    }

    @Override
    public void performStateReset() {
        // Clears both the filter's state and the last emitted value, so deduplication starts over.
        if(mFilter != null) {
            mFilter.reset();
        }
        mCurrentSortValue = MIN_SORT_VALUE;
    }

    @Override
    public void close() {
        AutoCloser.close(mFilter, () -> super.close());
    }

    @Override
    public void closeNonRecursively() {
        AutoCloser.close(mFilter, () -> super.closeNonRecursively());
    }

    @Override
    public void accept(BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }
}
