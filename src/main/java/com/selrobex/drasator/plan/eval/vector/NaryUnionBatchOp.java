package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.SortType;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Merges a number of inputs which are sorted on the same single sort variable.
 * <p>
 * Each step first looks for an input whose current head is still at the current sort value; otherwise it scans all
 * heads for the smallest value of the sort variable. The run of rows bound to that value is located with
 * {@link SolutionBatch#seekTo(int, short, long)} and copied to the output.
 * <p>
 * Values of the sort variable are expected to be always bound.
 */
public class NaryUnionBatchOp extends AbstractBatchOperator implements NaryBatchOp {

    /** The buffer we use when we copy rows out. */
    private final BatchOutputManager mOutput;
    /** The tracked sort type. */
    private final SortType mSortType;
    /** The inputs of the union. */
    private final BatchOperator[] mOperators;
    /** Variables in the set. */
    private final Set<Integer> mVars;
    /** Sort variable. */
    private final int mSortVar;
    /** Current head per input operator */
    private final SolutionBatch[] mHeads;
    /** Current offset in {@link NaryUnionBatchOp#mHeads} */
    private final short[] mOffsets;
    /** Whether each input may still produce rows, parallel to {@link NaryUnionBatchOp#mHeads} */
    private final boolean[] mHasMore;
    /** The current value of the sort variable. */
    private long mSortCursorValue = Long.MIN_VALUE;
    /** true if we need to reset */
    private boolean mLazyReset = false;

    public NaryUnionBatchOp(BatchOpContext execCxt, SortType sortType, BatchOperator... operands) {
        super(execCxt);
        // A single sort variable is required, because heads are compared on that one column.
        Preconditions.checkState(sortType.isSimpleSorted(), "Only use for sorted input");
        mSortType = sortType;
        mOperators = operands;
        // The output carries the union of all inputs' variables.
        mVars = Stream.of(operands).flatMap(op -> op.getVars().stream()).collect(ImmutableSet.toImmutableSet());
        mSortVar = sortType.getSingleSortKey();
        mOutput = new BatchOutputManager(execCxt, mVars);
        mHeads = new SolutionBatch[mOperators.length];
        mOffsets = new short[mOperators.length];
        mHasMore = new boolean[mOperators.length];
        Arrays.fill(mHasMore, true);
    }

    @Override
    public BatchOperator copyForArguments(BatchOperator[] o) {
        return new NaryUnionBatchOp(mContext, mSortType, o);
    }

    @Override
    public void closeNonRecursively() {
    }

    @Override
    public void accept(BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public BatchOperator[] getChildren() {
        return mOperators;
    }

    @Override
    public Set<Integer> getVars() {
        return mVars;
    }

    @Override
    public SortType getSortType() {
        return mSortType;
    }

    /**
     * Replaces an exhausted head with the input's next batch, releasing the old one. An input that
     * returns null is marked done and never pulled again.
     */
    private SolutionBatch fetchHead(int index) {
        if (!mHasMore[index]) {
            // this input has no more rows
            return null;
        }
        SolutionBatch batch = mHeads[index];
        if (batch == null || mOffsets[index] == batch.size()) {
            mOffsets[index] = 0;

            mContext.releaseBatch(mHeads[index]);
            batch = (mHeads[index] = mOperators[index].next());
            mHasMore[index] = batch != null;
            // A new batch may not start below the current sort value.
            assert batch == null || batch.get(mSortVar, 0) >= mSortCursorValue : "input operator violates invariant";
        }
        assert batch == null || batch.hasColumn(mSortVar) : "Sort variable must be defined";
        return batch;
    }

    /**
     * Find the head which has the minimum value for the sort variable in its offset.
     *
     * @return index of the head, or -1 if every input is exhausted
     */
    private int pickCurrentHead() {
        // re-use old mSortCursorValue if this is possible
        for (short i = 0; i < mHeads.length; i++) {
            // This pass fetches nothing, so a run of the current value spread over several inputs
            // is drained from already loaded heads first. For example, heads at 3, 5, 3 with
            // cursor 3 return input 0, then input 2, and only then does the scan move on to 5.
            if (mHeads[i] != null && mOffsets[i] < mHeads[i].size()) {
                long value = mHeads[i].get(mSortVar, mOffsets[i]);
                if (value == mSortCursorValue) {
                    return i;
                }
            }
        }

        // there was no old value we can continue with, thus scan for the new minimum
        long smallestValue = 0;
        int smallestIdx = -1;
        for (short i = 0; i < mHeads.length; i++) {
            SolutionBatch batch = fetchHead(i);
            if (batch == null) {
                assert !mHasMore[i] : "Input needs to be marked as done";
            } else {
                long value = batch.get(mSortVar, mOffsets[i]);

                assert value != 0L : "input value should never be unbound";
                assert mSortCursorValue == Long.MIN_VALUE || mSortCursorValue <= value :
                        "Input operator is not sorted correctly";

                // A freshly fetched batch can continue a run of the current value across a batch
                // boundary.
                if (value == mSortCursorValue) {
                    return i;
                }

                if (smallestIdx == -1 || smallestValue > value) {
                    smallestIdx = i;
                    smallestValue = value;
                }
            }
        }
        // some input still had rows, thus update the current value.
        if (smallestIdx != -1) {
            // When every input is exhausted, the cursor keeps its last value.
            mSortCursorValue = smallestValue;
        }
        return smallestIdx;
    }

    @Override
    public SolutionBatch next() {
        // A reset still pending from reset() is applied here unless skip handled it first.
        if (mLazyReset) {
            doReset();
        }

        mOutput.recordNext();

        // Fills until the output is full or every input is exhausted.
        while (mOutput.hasSpace()) {
            int currentIdx = pickCurrentHead();
            if (currentIdx == -1) {
                // if every operator is done producing rows, the currentIdx will be -1
                break;
            } else {
                copyCurrentRows(currentIdx);
            }
        }
        assert mOutput.numBuffered() <= 0 ||
                mSortCursorValue == mOutput.buffered().get(mSortVar, mOutput.numBuffered() - 1) :
                "Must be updated to last value";

        return mOutput.consume();
    }

    private void copyCurrentRows(int headIdx) {
        SolutionBatch current = mHeads[headIdx];
        short start = mOffsets[headIdx];
        assert mSortCursorValue == current.get(mSortVar, start) : "pickCurrentHead must update the value";

        // Finds the end of the run equal to the cursor value. For example, keys 4, 4, 4, 7 from
        // start 0 with cursor 4 give end 3 and len 3.
        short end = current.seekTo(mSortVar, (short) (start + 1), mSortCursorValue + 1);
        short len = (short) (end - start);
        // If only 2 slots remain, len becomes 2. The input then stays at offset 2, and the first
        // pass of pickCurrentHead resumes it on the next call.
        if (mOutput.willExhaust(len)) {
            len = mOutput.remaining();
            end = (short) (start + len);
        }

        mOutput.appendFrom(current, start, len);
        mOffsets[headIdx] = end;
    }

    private void _mayNeedReset(long value) {
        if (mLazyReset) {
            // A full reset is needed only when no value was produced yet or the target is not past
            // the cursor. Otherwise the current heads can be skipped forward. The flag is cleared
            // either way.
            if (mSortCursorValue == Long.MIN_VALUE || mSortCursorValue >= value) {
                doReset();
            }
            mLazyReset = false;
        }
    }

    @Override
    public boolean skip(int variable, long value) {
        _mayNeedReset(value);
        
        // We implicitly seek to this next time we compute the new min value.
        mSortCursorValue = Math.max(mSortCursorValue, value);
        mOutput.recordSkip();
        boolean hasMore = false;

        // seek within the current head of each input if possible, otherwise drop the head and skip the input itself
        for (short i = 0; i < mHeads.length; i++) {
            SolutionBatch batch = mHeads[i];
            if (!mHasMore[i]) {
                // this input was exhausted earlier
                assert mHeads[i] == null;
                continue;
            }

            // there is a batch here
            if (batch != null && mOffsets[i] < batch.size()) {
                // Prefers seeking inside the loaded batch over skipping the child.
                short idx = batch.seekTo(variable, mOffsets[i], value);
                if (idx < batch.size()) {
                    mOffsets[i] = idx;
                    hasMore = true;
                    continue;
                }
            }

            // we need to drop this batch and fetch the next batch
            mContext.releaseBatch(mHeads[i]);
            mOffsets[i] = 0;
            mHeads[i] = null;
            // The head stays null, so fetchHead pulls the child's next batch after the skip.
            mHasMore[i] = mOperators[i].skip(variable, value);
            hasMore = hasMore || mHasMore[i];
        }

        return hasMore;
    }

    @Override
    public void reset(long inclusiveBound) {
        // Children are reset now; this operator's own state is cleared lazily by next or skip.
        mLazyReset = true;
        
        for (BatchOperator op : mOperators) {
            op.reset(inclusiveBound);
        }

        if (inclusiveBound != Long.MAX_VALUE) {
            Arrays.fill(mHasMore, true);
        }
    }

    private void doReset() {
        mLazyReset = false;
        mSortCursorValue = Long.MIN_VALUE;
        mOutput.reset();
        if (mHeads != null) {
            for (SolutionBatch batch : mHeads) {
                mContext.releaseBatch(batch);
            }
            Arrays.fill(mHeads, null);
            Arrays.fill(mOffsets, (short) 0);
            Arrays.fill(mHasMore, true);
        }
    }
    
    @Override
    public void close() {
        // Guarded so that closing twice does not close the inputs twice.
        if (!isClosed()) {
            for (SolutionBatch batch : mHeads) {
                mContext.releaseBatch(batch);
            }
            Arrays.fill(mHeads, null);
            AutoCloser.close(mOperators);
            super.close();
        }
    }
}
