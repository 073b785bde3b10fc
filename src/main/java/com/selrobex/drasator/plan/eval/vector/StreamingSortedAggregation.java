package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.eval.vector.aggregates.BatchAggregate;

import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterators;

/**
 * Aggregates input sorted on a single group variable, emitting one row per run of equal group
 * values. A group value of 0 means no group is in progress.
 */
class StreamingSortedAggregation extends AbstractGroupByAlgorithm {

    private final int mGroupVar;

    private SolutionBatch mInputBatch = null;

    /**
     * the value of the current chunk of ordered group values that currently being consumed
     */
    private long mCurrentInputGroup = 0L;

    /**
     * Produced output batch (exists while outputing the same group value across multiple input blocks
     */
    private SolutionBatch mOutput;

    /**
     * next row to write in the output batch
     */
    private short mOutputRow = 0;

    /**
     * whether the argument operator has been exhausted
     */
    private boolean mInputEmpty = false;

    /**
     * @param theGroupVarIndexes the indexes used to group the input
     */
    public StreamingSortedAggregation(BatchOpContext cxt,
                                      BatchOperator op,
                                      Set<Integer> theGroupVarIndexes,
                                      Map<Integer, BatchAggregate> aggregates) {
        super(cxt, op, aggregates);

        // getOnlyElement throws unless exactly one grouping index is given.
        mGroupVar = Iterators.getOnlyElement(theGroupVarIndexes.iterator());
        mOutputArgSet.add(mGroupVar);
    }


    /**
     * Writes the finished group's aggregates into the next output row and resets them for the next
     * group. Returns true while the output batch still has room, false once it is full.
     */
    private boolean addOutputRow(long groupedValue) {
        boolean outFull = false;
        if (mOutput == null) {
            mOutput = mContext.acquireBatch(mOutputArgSet);
            mOutputRow = 0;
        }

        int i = 0;
        for (BatchAggregate entry : mBatchAggregates) {
            entry.computeResult(mAggregateOutVars[i++], mOutputRow, mOutput);
            entry.reset();
        }

        // A group value of 0 is left unwritten.
        if (groupedValue != 0L) {
            mOutput.set(mGroupVar, mOutputRow, groupedValue);
        }

        mOutputRow += 1;
        outFull = mOutputRow < mOutput.size();

        return outFull;
    }

    /**
     * fully consume the bound columns in the @link mInputBatch until the current
     * group ends.  At that point, produce an output row for the finished group.
     * Returns true if the input batch was consumed and more input is needed, false if the output is full.
     */
    private boolean aggregateInputBatch() {
        Preconditions.checkNotNull(mInputBatch, "Group input batch cannot be null");
        final short[] sel = mInputBatch.getROSelection();
        final long[] col = mInputBatch.getROColumn(mGroupVar);
        final short size = mInputBatch.size();
        assert size > 0 : "Empty batches should not exist";

        boolean done = true;

        // detect when the input chunk is a continuation from the previous input chunk
        long oldGroupValue = mCurrentInputGroup;

        // If this batch starts with a new value, the group carried over from the previous batch is
        // complete and is emitted first.
        mCurrentInputGroup = col[sel[0]];
        if (oldGroupValue != 0L && col[sel[0]] != oldGroupValue) {
            done = addOutputRow(oldGroupValue);
            if (!done) {
                // mCurrentInputGroup has already moved on, so calling again with this batch won't
                // emit the old group twice.
                return false;
            }
        }

        short start = 0;  // starting offset for this group in the batch
        short end = -0;   // ending offset for this group in the batch

        do {
            /// FIXME:  How to compare an input action with a null value? instead of 0L?
            end = mInputBatch.seekTo(mGroupVar, start, mCurrentInputGroup + 1L);
            assert (end >= start);
            aggregateBatch(mInputBatch, start, (short) (end - start));

            // need more batches to determine if we are at the end of the group
            if (end == size) {
                done = true;
                break;
            }

            // the current group has ended. update state and look for more groups
            start = end;

            // detect when the input chunk is a continuation from the previous input chunk
            oldGroupValue = mCurrentInputGroup;
            mCurrentInputGroup = col[sel[end]];

            done = addOutputRow(oldGroupValue);
        } while (done);

        if (!done) {
            // Output is full: keep only the rows from end so the next call resumes with the group
            // starting there.
            mInputBatch.select(end, (short) (size - end));
        } else {
            mContext.releaseBatch(mInputBatch);
            mInputBatch = null;
        }

        return done;
    }

    @Override
    public SolutionBatch next() {
        if (mInputEmpty) {
            return null;
        }

        while (true) {
            // Checked once per pass so a long aggregation can be stopped between batches.
            mContext.getExecutionContext().check();
            if (mInputBatch == null) {
                mInputBatch = mArg.next();
                if (mInputBatch == null) {
                    mInputEmpty = true;
                    // End of input completes the last group. The output has room here, since a
                    // full output always leaves the loop first.
                    if (mCurrentInputGroup != 0L) {
                        addOutputRow(mCurrentInputGroup);
                    }
                    break;
                }
            }
            if (!aggregateInputBatch()) {
                break;
            }
        }

        // Only written rows are selected; the caller takes ownership of the batch.
        if (mOutput != null && mOutputRow > 0) {
            final SolutionBatch ret = mOutput;
            ret.select((short)0, mOutputRow);
            mOutput = null;
            return ret;
        } else {
            return null;
        }
    }

    @Override
    public boolean skip(int variable, long value) {
        Preconditions.checkArgument(variable == mGroupVar);

        // if the next value that might be in the current block or has not gone including the
        // value that may be being skipped, then allow normal consumption to continue
        // We don't really need to check the current input
        if (mCurrentInputGroup != 0L && mCurrentInputGroup >= value) {
            return true;
        }

        // Otherwise the partial output and partial aggregates are dropped before jumping ahead.
        resetOutput();
        resetAggregates();
        mCurrentInputGroup = 0L;

        // allow the skip to go to the current input, if possible
        if (mInputBatch != null) {
            // Try to satisfy the skip inside the held batch before asking the argument operator.
            final short i = mInputBatch.seekTo(mGroupVar, (short) 0, value);
            if (i < mInputBatch.size()) {
                mInputBatch.select(i);
                return true;
            }

            // Every row in the held batch lies below the target.
            mContext.releaseBatch(mInputBatch);
            mInputBatch = null;
        }

        // must actually call skip on the arg.
        return mArg.skip(variable, value);
    }


    @Override
    public void reset(long inclusiveBound) {
        super.reset(inclusiveBound);
        resetOutput();
        releaseInputState();
        // Lets next() pull from the argument again after it was exhausted.
        mInputEmpty = false;
    }

    @Override
    public void close() {
        super.close();
        resetOutput();
        releaseInputState();
    }

    private void resetOutput() {
        mContext.releaseBatch(mOutput);
        mOutput = null;
    }

    private void releaseInputState() {
        mContext.releaseBatch(mInputBatch);
        mInputBatch = null;
        // Clearing the group keeps the next batch from being treated as a continuation.
        mCurrentInputGroup = 0L;
    }
}
