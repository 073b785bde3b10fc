/*
 * Stores solutions in a SolutionTable keyed on chosen variables and serves lookups as batches. The
 * Builder copies each incoming batch row into a LeanSolution, adds it to a lazily created table
 * builder and releases the batch; build wraps the finished table. lookup and compatibleWith point
 * the single shared FlyweightSequence at a new table iterator, and its next turns that iterator
 * into batches with fetchBlock until it runs dry.
 */
package com.selrobex.drasator.plan.eval.vector.collection;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionLookupTable;
import com.selrobex.drasator.plan.eval.vector.BatchOpContext;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.eval.vector.SolutionBatchUtils;

import java.util.Set;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * A vectorized implementation of a {@link SolutionTable}.
 *
 */
public class SimpleSolutionBatchTable implements SolutionBatchTable {

    private final BatchOpContext mContext;
    private final ImmutableSet<Integer> mOutputVars;

    @Nonnull
    private final SolutionTable mTable;
    /**
     * One sequence object serves the whole table: each lookup or compatibleWith call redirects it,
     * so a caller must finish reading one result before asking for the next.
     */
    private final FlyweightSequence mBatchSequence = new FlyweightSequence();

    private class FlyweightSequence implements BatchSequence {

        /**
         * Null before the first lookup, and null again once the iterator is exhausted or closed.
         */
        CloseableIterator<Solution> mIterator;

        @Override
        public Set<Integer> getVars() {
            return mOutputVars;
        }

        @Override
        public void close() {
            if (mIterator != null) {
                mIterator.close();
                mIterator = null;
            }
        }

        @Override
        public SolutionBatch next() {
            // next must not be called after END_OF_DATA or close, since the iterator is then null.
            assert mIterator != null;
            if (!mIterator.hasNext()) {
                // The iterator is closed as soon as it runs dry, so a later close has nothing left
                // to release.
                mIterator.close();
                mIterator = null;
                return END_OF_DATA;
            } else {
                return SolutionBatchUtils.fetchBlock(mContext, mOutputVars, mIterator);
            }
        }
    }

    private SimpleSolutionBatchTable(BatchOpContext theContext, Set<Integer> allVars,
                                     SolutionTable table) {
        Preconditions.checkNotNull(table, "table must be supplied");
        mContext = theContext;
        // Copied, so later changes to the caller's set do not change the reported variables.
        mOutputVars = ImmutableSet.copyOf(allVars);
        mTable = table;
    }

    @Override
    @Nonnull
    public BatchSequence lookup(final Solution theKey) {
        mBatchSequence.mIterator = mTable.lookup(theKey);
        return mBatchSequence;
    }

    @Override
    @Nonnull
    public BatchSequence compatibleWith(final Solution theKey) {
        mBatchSequence.mIterator = mTable.compatibleWith(theKey);
        return mBatchSequence;
    }

    /**
     * Tests rows 0..size-1 one at a time through a single Row view that setRow moves. It opens a
     * compatibleWith iterator for each row and reports only whether that iterator has a first
     * element; the iterator is closed before the next row.
     */
    @Override
    public void containsCompatible(final SolutionBatch theBatch, BatchContainsConsumer handle) {
        final short size = theBatch.size();
        SolutionBatch.Row row = theBatch.getRow();
        for (short inRowIdx = 0; inRowIdx < size; inRowIdx++) {
            row.setRow(inRowIdx);
            try (CloseableIterator<Solution> iter = mTable.compatibleWith(row)) {
                handle.call(inRowIdx, iter.hasNext());
            }
        }
    }

    @Override
    public boolean couldBeEmpty() {
        // True exactly when the wrapped table reports no solutions.
        return mTable.isEmpty();
    }

    @Override
    public void close() {
        // Closes the shared sequence, and with it any open iterator, then the table.
        AutoCloser.close(mBatchSequence, mTable);
    }

    public static class Builder implements SolutionBatchTable.Builder {

        private final BatchOpContext mContext;
        private final Set<Integer> mOutputVars;
        private final Set<Integer> mKeyVars;
        private final LeanSolutionFactory mFactory;
        private SolutionTable.SolutionTableBuilder mBuilder;
        private final int mEstimatedCapacity;
        private final OperationTracker mTracker;

        public Builder(BatchOpContext theContext, Set<Integer> inputVars,
                       Set<Integer> keyVars, int estimatedCount, OperationTracker theTracker) {
            mContext = theContext;
            mOutputVars = inputVars;
            mKeyVars = keyVars;
            mFactory = new LeanSolutionFactory(mOutputVars);
            mEstimatedCapacity = estimatedCount;
            mTracker = theTracker;
        }

        /**
         * The table builder is created on the first add, keyed on mKeyVars in the set's iteration
         * order.
         */
        private void initTable() {
            if (mBuilder == null) {
                mBuilder = LinkedSolutionLookupTable.simpleFactory(Ints.toArray(mKeyVars),
                        mEstimatedCapacity).get(mTracker);
            }
        }

        /**
         * Copies each row's values for every output variable into its own LeanSolution, then
         * returns the batch to the context, so the caller must not use the batch after add.
         */
        @Override
        public void add(SolutionBatch batch) throws OperatorException {
            initTable();
            short size = batch.size();
            for (short row = 0; row < size; row++) {
                LeanSolution solution = mFactory.newSolution();
                for (Integer var : mOutputVars) {
                    solution.set(var, batch.get(var.intValue(), row));
                }
                mBuilder.add(solution);
            }
            mContext.releaseBatch(batch);
        }

        @Override
        public SolutionBatchTable build() {
            // Happens only when add was never called; an add of an empty batch still produces a
            // real, empty table.
            if (mBuilder == null) {
                return SolutionBatchTable.EMPTY;
            }
            return new SimpleSolutionBatchTable(mContext, mOutputVars, mBuilder.build());
        }

        @Override
        public void close() {
            if (mBuilder != null) {
                mBuilder.close();
            }
        }
    }
}
