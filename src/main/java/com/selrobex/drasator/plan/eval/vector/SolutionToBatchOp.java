/*
 * Turns a row-at-a-time Operator into SolutionBatch values, writing each argument solution into as
 * many rows as its multiplicity. A solution whose duplicates don't all fit stays in mSolution,
 * with the remaining count in mMultiplicity, and is finished at the start of the next call. skip
 * and reset drop that pending solution, and reset also records an inclusive bound that later skips
 * pass on to the argument.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Set;

public class SolutionToBatchOp extends AbstractBatchOperator {
    /**
     * Argument operator.
     */
    protected final Operator mArg;

    /**
     * Reusable solution used as the target when skipping the argument.
     */
    private final Solution mSkipTarget;

    /**
     * Non-null after next only while some of this solution's duplicates are still pending.
     */
    private Solution mSolution;

    /**
     * Remaining replication duplicates of mSolution that haven't been added to the batch yet.
     */
    private long mMultiplicity;

    /**
     * Variables to substitute in to the batch.
     */
    private final int[] mVars;
    /**
     * Inclusive upper bound from the last reset; Long.MAX_VALUE means none has been set.
     */
    private long mSkipBound = Long.MAX_VALUE;

    /**
     * Creates a new instance.
     * @param ctx The context.
     * @param arg The argument operator.
     */
    public SolutionToBatchOp(final BatchOpContext ctx, final Operator arg) {
        super(ctx);
        assert !(arg instanceof BatchToSolutionOp) : "Should never pivot from BatchToSolutionOp";
        mArg = arg;
        mSkipTarget = arg.getExecutionContext().getSolutionFactory().variables(mArg.getVars()).newSolution();

        mVars = new int[mArg.getVars().size()];
        int i = 0;
        for (int v : mArg.getVars()) {
            mVars[i++] = v;
        }
    }

    public Operator getArg() {
        return mArg;
    }

    @Override
    public Set<Integer> getVars() {
        return mArg.getVars();
    }

    @Override
    public SortType getSortType() {
        return mArg.getSortType();
    }

    private void populateBatch(final SolutionBatch batch, final Solution s, final short row) {
        for (int v : mVars) {
            batch.set(v, row, s.get(v));
        }
    }

    @Override
    public SolutionBatch next() {
        SolutionBatch batch = mContext.acquireBatch(mArg.getVars());

        short row = 0;
        // The row capacity is taken from the freshly acquired batch's size.
        short max = batch.size();

        if (mSolution != null && mMultiplicity > 0) {
            // The pre-decrement counts a duplicate only when a row is free: with multiplicity 3
            // and two free rows, two are written and 1 is left for the next call, and once the
            // count is exhausted the counter ends at -1.
            while (row < max && (--mMultiplicity >= 0)) {
                populateBatch(batch, mSolution, row++);
            }
        }

        while (row < max && mArg.hasNext()) {
            mSolution = mArg.next();
            mMultiplicity = mSolution.getMultiplicity();

            while (row < max && (--mMultiplicity >= 0)) {
                populateBatch(batch, mSolution, row++);
            }
        }

        // Only a solution with duplicates left is carried over.
        if (mMultiplicity <= 0) {
            mSolution = null;
        }

        // An exhausted argument yields null, and the unused batch goes back to the context.
        if (row == 0) {
            mContext.releaseBatch(batch);
            return null;
        }

        batch.select((short) 0, row);
        return batch;
    }

    @Override
    public boolean skip(final int variable, final long value) {
        // A pending solution whose value is already at or past the target satisfies the skip
        // without moving the argument, so its remaining duplicates are still emitted.
        if (mSolution != null && mSolution.get(variable) >= value) {
            return true;
        }
        mSolution = null;
        mMultiplicity = 0;
        // The target value is written to the sort key, not to the given variable.
        mSkipTarget.set(getSortType().getSingleSortKey(), value);

        // After a bounded reset, a skip within the bound passes a second solution that carries the
        // bound on the sort key.
        if (mSkipBound != Long.MAX_VALUE && value <= mSkipBound) {
            Solution copy = mSkipTarget.copy();
            copy.set(getSortType().getSingleSortKey(), mSkipBound);
            return mArg.skipTo(mSkipTarget, copy);
        }
        else {
            return mArg.skipTo(mSkipTarget);
        }
    }

    @Override
    public void reset(final long inclusiveBound) {
        mSolution = null;
        mMultiplicity = 0;
        mSkipBound = inclusiveBound;
        mArg.reset();
    }

    public void closeNonRecursively() {
    }


    public BatchOperator copyForArgument(final Operator arg) {
        return new SolutionToBatchOp(mContext, arg);
    }

    @Override
    public void accept(final BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void close() {
        mArg.close();
    }
}
