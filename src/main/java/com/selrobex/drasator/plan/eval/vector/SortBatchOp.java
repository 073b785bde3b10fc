/*
 * Materializes all of the argument's batches once, into a sequence sorted on the single sort key,
 * on the first next or skip, and then serves batches from it. reset does not rebuild the sequence:
 * it resets the argument, records an inclusive upper bound and sets a flag, and the following next
 * or skip rewinds the sequence. mSortCursorValue holds the sort value of the last row handed out,
 * so next can stop once it is past the bound and skip can tell whether a rewind is needed.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.vector.collection.SortedBatchSequence;

import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Sorts the argument's batches on the single sort key of the sort type.
 */
public class SortBatchOp extends AbstractUnaryBatchOperator {
    private final SortType mSortType;
    private final Set<Integer> mVars;
    private final PlanNode mArgNode;

    private SortedBatchSequence mSequence;

    /**
     * Last sort-value seen in the last row.
     */
    private long mSortCursorValue;

    /**
     * Inclusive upper bound on the sort key from the last reset; Long.MAX_VALUE means unbounded.
     */
    private long mMaxBound;

    /**
     * Pending reset?
     */
    private boolean mLazyReset;

    public SortBatchOp(final BatchOpContext context,
                       final BatchOperator theOp,
                       final PlanNode theArgNode,
                       final SortType theSortType) {
        super(context, theOp);
        mSortCursorValue = Long.MIN_VALUE;
        mMaxBound = Long.MAX_VALUE;
        mLazyReset = false;

        mSortType = Preconditions.checkNotNull(theSortType, "SortOp needs a SortType");
        mArgNode = Preconditions.checkNotNull(theArgNode, "SortOp needs an argument");
        mVars = mArgNode.getAllVars();

        // The sort key must be assured by the argument, so every row has a value to order by.
        Preconditions.checkState(mArgNode.getAssuredVars().contains(theSortType.getSingleSortKey()), "sorted variable must be assured");
    }

    @Override
    public Set<Integer> getVars() {
        return mVars;
    }

    @Override
    public void accept(final BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public BatchOperator copyForArgument(final BatchOperator theOperator) {
        SortBatchOp op = new SortBatchOp(mContext, theOperator, mArgNode, mSortType);
        // For the same argument, the built sequence moves to the copy and this op drops its
        // reference, so the copy doesn't rebuild it from an argument that is already drained.
        if (theOperator == mArg) {
            op.mSequence = mSequence;
            mSequence = null;
        }

        op.mMemMetricsCollector = mMemMetricsCollector;

        return op;
    }

    private void init() {
        if (mSequence != null) {
            return;
        }

        int size;
        try (SortedBatchSequence.Builder builder = mContext.getBatchSequence()
                                                           .sorted(mContext,
                                                                   mVars,
                                                                   mSortType.getSingleSortKey(),
                                                                   addCanceller())) {
            // The count returned by forEachRemaining is reported to the cardinality notifier along
            // with the argument node.
            size = mArg.forEachRemaining(mContext.getExecutionContext(),
                                         builder::add);
            mSequence = builder.build();
        }
        mSortCursorValue = Long.MIN_VALUE;

        mContext.getExecutionContext().getCardinalityNotifier().notify(size, mArgNode);
    }

    @Override
    public SolutionBatch next() {
        init();

        if (mLazyReset) {
            mSequence.reset();
            mLazyReset = false;
            mSortCursorValue = Long.MIN_VALUE;
        }
        else if (mSortCursorValue > mMaxBound) {
            return null;
        }

        SolutionBatch batch = mSequence.next();

        if (batch == null) {
            return null;
        }

        assert batch.size() > 0 : "Empty batches are not allowed";
        mSortCursorValue = batch.get(mSortType.getSingleSortKey(), batch.size() - 1);

        /*
         * Cut the batch off at the rows past the max bound.
         */
        if (mMaxBound < Long.MAX_VALUE) {
            // The guard above keeps mMaxBound + 1 from overflowing; with bound 10 and values 7, 9,
            // 12, pos is 2 and only the first two rows stay selected, while pos 0 means every row
            // is past the bound.
            short pos = batch.seekTo(mSortType.getSingleSortKey(), (short) 0, mMaxBound + 1);
            if (pos == 0) {
                mContext.releaseBatch(batch);
                return null;
            }
            else if (pos < batch.size()) {
                batch.select((short) 0, pos);
            }
        }

        return batch;
    }

    @Override
    public boolean skip(final int variable, final long value) {
        // A target beyond the bound can never be reached.
        if (value > mMaxBound) {
            return false;
        }

        init();

        // After a reset, a target at or behind the cursor needs a rewind, while a target ahead of
        // it can be reached by skipping forward from the current position, so the pending rewind
        // is dropped either way.
        if (mLazyReset && value <= mSortCursorValue) {
            mSequence.reset();
            mSortCursorValue = Long.MIN_VALUE;
        }

        mLazyReset = false;
        mSortCursorValue = Math.max(mSortCursorValue, value);
        return mSequence.skipTo(value);
    }

    @Override
    public void reset(final long inclusiveBound) {
        mArg.reset();
        mLazyReset = true;
        mMaxBound = inclusiveBound;
    }

    @Override
    public SortType getSortType() {
        return mSortType;
    }

    @Override
    public void close() {
        AutoCloser.close(mSequence, super::close);
    }

    @Override
    public void closeNonRecursively() {
        AutoCloser.close(mSequence, super::closeNonRecursively);
    }
}
