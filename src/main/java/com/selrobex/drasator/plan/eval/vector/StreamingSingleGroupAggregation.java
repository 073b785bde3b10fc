/*
 * Folds the whole argument into one group on the first next or skip, releasing each input batch
 * once it has been aggregated. It then builds a single output row from the aggregates' results.
 * That row is handed out once, and later calls return null until reset clears mFinished.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.eval.vector.aggregates.BatchAggregate;

import java.util.Map;

/**
 * Aggregates the whole input as a single group, producing a single output row.
 */
class StreamingSingleGroupAggregation extends AbstractGroupByAlgorithm {

    private boolean mFinished = false;

    private SolutionBatch mOutput = null;

    public StreamingSingleGroupAggregation(final BatchOpContext cxt,
                                           final BatchOperator arg,
                                           final Map<Integer, BatchAggregate> aggregates) {
        super(cxt, arg, aggregates);
    }

    @Override
    public SolutionBatch next() {
        if (!mFinished) {
            mOutput = computeAggregates();
        }
        // Clearing mOutput makes each call after the row has been handed out return null.
        SolutionBatch out = mOutput;
        mOutput = null;
        return out;
    }

    private SolutionBatch computeAggregates() {
        while (true) {
            mContext.getExecutionContext().check();

            SolutionBatch batch = mArg.next();

            if (batch == null) {
                mFinished = true;
                // The output row is built even when the argument produced no batches.
                SolutionBatch next = mContext.acquireBatch(mOutputArgSet);

                int i = 0;

                for (BatchAggregate entry : mBatchAggregates) {
                    // Output variables are indexed in the same order as the aggregates.
                    entry.computeResult(mAggregateOutVars[i++], (short) 0, next);
                }

                next.select((short) 0, (short) 1);

                return next;
            }
            else {
                aggregateBatch(batch, (short) 0, batch.size());
                mContext.releaseBatch(batch);
            }
        }
    }

    @Override
    public boolean skip(int variable, long value) {
        if (!mFinished) {
            mOutput = computeAggregates();
        }

        if (mOutput != null && mOutput.size() > 0) {
            // A row below the target is discarded for good, because mFinished stays set until
            // reset.
            if (mOutput.get(variable, 0) < value) {
                mOutput = null;
            }

            return mOutput != null;
        }

        return false;
    }

    /**
     * Reset this operation.
     *
     */
    @Override
    public void reset(final long inclusiveBound) {
        super.reset(inclusiveBound);
        mFinished = false;
    }
}
