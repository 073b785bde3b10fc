/*
 * Serves lookups from a batch operator sorted on a single key instead of from a prebuilt table.
 * Each lookup resets the operator with the probe's sort value as bound, skips to that value and
 * hands back one shared sequence. The sequence streams the operator's batches, keeping only the
 * leading rows with that exact sort value, and in filtering mode also drops rows that disagree
 * with the probe on the other common variables. mState ties the calls together: a lookup may start
 * only after the previous sequence has returned null or been closed.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.vector.collection.BatchSequence;
import com.selrobex.drasator.plan.eval.vector.collection.SolutionBatchTable;

import java.util.Set;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Lookup table which does streaming lookups into an operator. This expects that the
 * operator is sorted on a single sort key so it can be reset and skipped to each looked up value.
 */
public final class OpBasedLookupTable implements SolutionBatchTable, AutoCloseable {
    private final BatchOpContext mContext;
    private final BatchOperator mOp;
    private final int mSortKey;
    /**
     * Common variables other than the sort key. For example, commonVars {1, 4, 7} with sort key 4
     * gives filter variables 1 and 7.
     */
    private final int[] mFilterVars;
    /**
     * Filled by compatibleWith, parallel to mFilterVars; an entry of 0 is unbound and filters
     * nothing.
     */
    private final long[] mFilterValues;

    /**
     * The sort key value of the current lookup; the first row with another value ends the lookup.
     */
    private long mLastTargetValue = Long.MIN_VALUE;

    private LookupState mState = LookupState.Uninitialized;
    /**
     * Every successful lookup returns this same instance, so only one lookup can be in progress at
     * a time.
     */
    private final FlyweightBatchSequence mSequence = new FlyweightBatchSequence();

    private enum LookupState {
        Uninitialized,
        Lookup,
        LookupAndFilter,
        OutOfData,
    }

    public OpBasedLookupTable(BatchOpContext theContext, BatchOperator theOp, Set<Integer> commonVars) {
        mContext = theContext;
        mOp = theOp;
        mSortKey = theOp.getSortType().getSingleSortKey();
        Preconditions.checkState(mSortKey > -1);
        Preconditions.checkState(commonVars.contains(mSortKey));

        mFilterVars = SolutionBatchUtils.toVariableArray(Sets.difference(commonVars, Set.of(mSortKey)));
        mFilterValues = new long[mFilterVars.length];
    }

    @Override
    public void close() { }

    @Nonnull
    private BatchSequence performLookup(Solution solution, LookupState nextState) {
        // Throws IllegalStateException if the previous lookup's sequence has neither returned null
        // nor been closed.
        Preconditions.checkState(mState == LookupState.Uninitialized);
        final long skipValue = solution.get(mSortKey);
        assert skipValue != 0 : "Sort key value must not be ANY";

        // The probe value is passed as the reset bound and then skipped to; mLastTargetValue is
        // what later tells the sequence where the run of matching rows ends.
        mOp.reset(skipValue);
        mLastTargetValue = skipValue;

        // When skip reports no more rows, the empty sequence is returned and mState stays
        // Uninitialized, so the next lookup may start at once.
        if (mOp.skip(mSortKey, skipValue)) {
            mState = nextState;
            return mSequence;
        }

        return BatchSequence.EMPTY;
    }

    @Nonnull
    @Override
    public BatchSequence lookup(Solution solution) {
        return performLookup(solution, LookupState.Lookup);
    }

    @Nonnull
    @Override
    public BatchSequence compatibleWith(Solution solution) {
        // The probe's values are captured before the lookup because filtering happens lazily as
        // the sequence is pulled.
        int i = 0;
        for (int var : mFilterVars) {
            mFilterValues[i++] = solution.get(var);
        }
        return performLookup(solution, LookupState.LookupAndFilter);
    }

    @Override
    public void containsCompatible(SolutionBatch batch, BatchContainsConsumer handle) {
        throw new UnsupportedOperationException("not supported at the moment");
    }

    private final class FlyweightBatchSequence implements BatchSequence {
        @Override
        public Set<Integer> getVars() {
            return OpBasedLookupTable.this.mOp.getVars();
        }

        @Override
        public SolutionBatch next() {
            Preconditions.checkState(mState != LookupState.Uninitialized);

            while (true) {
                // OutOfData was set while trimming the previous batch, which has already been
                // returned; this call ends the sequence.
                if (mState == LookupState.OutOfData) {
                    mState = LookupState.Uninitialized;
                    return null;
                }

                SolutionBatch next = mOp.next();
                if (next == null) {
                    mState = LookupState.Uninitialized;
                    return null;
                }
                short outRows = filterCompatibleRows(next);
                if (outRows > 0) {
                    return next;
                } else {
                    // A batch with no surviving rows is released here and another is pulled; a
                    // returned batch passes to the caller.
                    mContext.releaseBatch(next);
                }
            }
        }

        @Override
        public void close() {
            // Ends the lookup early so a new one may begin; the operator is reset by that next
            // lookup anyway.
            mState = LookupState.Uninitialized;
        }

        /**
         * Keeps the leading rows whose sort key equals the looked up value; at the first other value mState is set
         * to out of data, which stops the lookup. When filtering, the remaining rows are also checked against the
         * filter values. If the result is empty, the next batch needs to be tried.
         */
        private short filterCompatibleRows(SolutionBatch batch) {
            short size = batch.size();
            short[] sel = batch.getROSelection();
            boolean doFilter = mState == LookupState.LookupAndFilter;

            if (mLastTargetValue != 0) {
                long target = mLastTargetValue;
                long[] col = batch.getROColumn(mSortKey);

                // we know that col is sorted
                for (short i = 0; i < size; i++) {
                    // Example: target 5 and sort column 5, 5, 7 keep two rows and end the lookup;
                    // a value below 5 means the input is not sorted and throws.
                    if (col[sel[i]] != target) {
                        size = i;
                        mState = LookupState.OutOfData;
                        if (col[sel[i]] < target) {
                            throw new IllegalStateException("RHS violated sorted invariant");
                        }
                        break;
                    }
                }
            }

            if (doFilter && mFilterVars.length > 0) {
                size = selectCompatibleRows(batch, size);
            }

            // Only the first size entries stay selected; an empty batch is returned untouched so
            // next can release it.
            if (size > 0) {
                batch.select((short) 0, size);
            }
            return size;
        }

        private short selectCompatibleRows(SolutionBatch batch, short size) {
            final short[] sel = batch.getRWSelection();

            for (int varIdx = 0; varIdx < mFilterValues.length; varIdx++) {
                int var = mFilterVars[varIdx];
                final long filterVal = mFilterValues[varIdx];
                // An unbound probe value is compatible with every row, and so is an unbound value
                // on the batch side.
                if (filterVal == 0) {
                    continue;
                }

                // Without the column every row counts as unbound for this variable and is kept.
                if (batch.hasColumn(var)) {
                    long[] col = batch.getROColumn(var);
                    for (short i = 0; i < size; i++) {
                        if (sel[i] >= 0) {
                            long otherVal = col[sel[i]];
                            if (otherVal != 0 && otherVal != filterVal) {
                                sel[i] = -1;
                            }
                        }
                    }
                }
            }

            // The surviving count becomes the size that filterCompatibleRows selects.
            size = SolutionBatchUtils.compactSelection(batch, size);
            return size;
        }
    }
}
