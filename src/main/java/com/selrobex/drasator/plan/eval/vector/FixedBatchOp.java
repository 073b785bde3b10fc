/*
 * Serves a fixed array of in-memory batches in order. Each pass works on shallow copies, because
 * skip narrows batches with select, and reset makes fresh copies from the originals. mSkipBound
 * records the sorted value at the last position returned or reached by skip and is used to reject
 * backward skips. Skipping works only on the single sorted variable.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.SortType;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Preconditions;

public class FixedBatchOp implements InMemoryBatchOperator {

    protected final BatchOpContext mContext;
    /**
     * Originals kept so that reset and size are unaffected by skips.
     */
    protected SolutionBatch[] mOrgBatches;
    private final Set<Integer> mVariables;
    private final SortType mSortType;
    protected final int mSortedVar;
    /**
     * Working copies for the current pass; skip narrows them in place.
     */
    protected SolutionBatch[] mBatches;
    private int mBatchIdx;
    /**
     * Lower bound for skip targets: the first sorted value of the batch last returned, or the
     * value skip landed on.
     */
    private long mSkipBound = 0;

    public FixedBatchOp(BatchOpContext theContext, List<SolutionBatch> batches, Set<Integer> variables, int sortVar) {
        this(theContext, batches.toArray(new SolutionBatch[0]), variables, sortVar);
    }

    public FixedBatchOp(BatchOpContext context, SolutionBatch[] batches, Set<Integer> variables, int sortVar) {
        mContext = context;
        mVariables = variables;
        mOrgBatches = batches;
        mBatches = new SolutionBatch[batches.length];
        mSortType = SortType.by(sortVar);
        mSortedVar = sortVar;
        shallowCopyBatches();
    }

    @Override
    public int size() {
        // Sums the row counts of the original batches, so earlier skips do not change the result.
        return Stream.of(mOrgBatches).mapToInt(SolutionBatch::size).sum();
    }

    public boolean isEmpty() {
        // Counts batches, not rows, so an array holding only empty batches is not reported as
        // empty.
        return mOrgBatches.length == 0;
    }

    /**
     * Leaves both batch arrays null, so a subclass must set them before next, skip, size or reset
     * is called.
     */
    protected FixedBatchOp(BatchOpContext theContext, Set<Integer> variables, int sortVar) {
        mContext = theContext;
        mVariables = variables;
        mSortType = SortType.by(sortVar);
        mSortedVar = sortVar;
    }

    @Override
    public void accept(BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public BatchOpContext getContext() {
        Preconditions.checkNotNull(mContext, "context should have been supplied");
        return mContext;
    }

    @Override
    public Set<Integer> getVars() {
        return mVariables;
    }

    @Override
    public Set<Integer> getBoundVars() {
        return mVariables;
    }

    @Override
    public SortType getSortType() {
        return mSortType;
    }

    @Override
    public SolutionBatch next() {
        SolutionBatch[] batches = mBatches;
        if(mBatchIdx >= batches.length) {
            return null;
        }
        assert batches[mBatchIdx].getVariables().equals(mVariables) : "Variables returned here must match";
        if(mSortedVar >= 0) {
            // Records the first row's sorted value as the lowest value a later skip may target.
            mSkipBound = batches[mBatchIdx].get(mSortedVar, 0);
        }
        return batches[mBatchIdx++];
    }

    @Override
    public boolean skip(int variable, long skipTo) {
        // Skipping on any other variable reports no rows.
        if(variable != mSortedVar) {
            return false;
        }
        SolutionBatch[] batches = mBatches;
        if(mBatchIdx >= batches.length) {
            return false;
        }
        // For example, with a bound of 50, a target of 40 throws and a target of 50 is accepted.
        if(mSkipBound > skipTo) {
            throw new IllegalArgumentException("Skip target needs to be ahead or equal of last returned output row");
        }
        while(mBatchIdx < batches.length) {
            SolutionBatch batch = batches[mBatchIdx];
            short[] sel = batch.getROSelection();
            long[] col = batch.getROColumn(mSortedVar);
            // Searches for the target from the start of the current batch. If it is found, the
            // batch is narrowed to start there and is not advanced past, so the next call to next
            // returns it.
            short idx = batch.seekTo(mSortedVar, (short) 0, skipTo);
            if(idx < batch.size()) {
                mSkipBound = col[sel[idx]];
                batch.select(idx);
                return true;
            }
            // Every row in this batch is below the target, so the search moves on to the next
            // batch.
            ++mBatchIdx;
        }
        assert mBatchIdx == batches.length;
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public void reset(long inclusiveBound) {
        // Restarts from the first batch whatever bound is given.
        mBatchIdx = 0;
        mSkipBound = 0;
        shallowCopyBatches();
    }

    /**
     * Relies on mBatches having the same length as mOrgBatches.
     */
    protected void shallowCopyBatches() {
        int i = 0;
        for(SolutionBatch b : mOrgBatches) {
            mBatches[i++] = b.shallowCopy();
        }
    }

}
