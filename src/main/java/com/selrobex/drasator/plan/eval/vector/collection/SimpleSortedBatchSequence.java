/*
 * Collects solutions ordered by one sort-key variable and replays them as batches. The Builder
 * copies each row into a LeanSolution and adds it to an ArraySolutionSequence builder ordered by
 * SolutionComparator on the key. build wraps the result, or null when nothing was added. Reading
 * goes through a SkippingIterator: next yields batches via fetchBlock, skipTo jumps forward by key
 * value, and reset rewinds or, after exhaustion, opens a fresh iterator.
 */
package com.selrobex.drasator.plan.eval.vector.collection;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionImpl;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;
import com.selrobex.drasator.plan.eval.operator.util.ArraySolutionSequence;
import com.selrobex.drasator.plan.eval.vector.BatchOpContext;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.eval.vector.SolutionBatchUtils;

import java.util.Set;

public final class SimpleSortedBatchSequence implements SortedBatchSequence {

    private final BatchOpContext mContext;
    private final Set<Integer> mOutputVars;
    private final LeanSolutionFactory mFactory;
    private final SolutionSequence.SortedSolutionSequence mSequence;
    private SkippingIterator<Solution> mSkippingIterator;
    private final int mSortedKey;

    private SimpleSortedBatchSequence(BatchOpContext theContext, Set<Integer> inputVars,
                                      LeanSolutionFactory factory,
                                      SolutionSequence.SortedSolutionSequence arr, int sortedKey) {
        mContext = theContext;
        mOutputVars = inputVars;
        mFactory = factory;
        mSequence = arr;
        mSortedKey = sortedKey;
        // No sequence means nothing was added, and this sequence then behaves as empty.
        mSkippingIterator = arr != null ? arr.iterator() : null;
    }

    @Override
    public Set<Integer> getVars() {
        return mOutputVars;
    }

    @Override
    public SolutionBatch next() {
        // Null after exhaustion or when the sequence was built empty; both cases report
        // END_OF_DATA.
        if (mSkippingIterator == null) {
            return END_OF_DATA;
        }
        if (!mSkippingIterator.hasNext()) {
            // Dropping the iterator here is what makes reset open a new one later.
            mSkippingIterator.close();
            mSkippingIterator = null;
            return END_OF_DATA;
        } else {
            return SolutionBatchUtils.fetchBlock(mContext, mOutputVars, mSkippingIterator);
        }
    }

    @Override
    public boolean skipTo(long value) {
        if (mSkippingIterator != null) {
            // Probe solution in which only the sort-key variable is set to value. Once the
            // iterator is gone, the method returns false without searching.
            LeanSolutionImpl sol = mFactory.newSolution();
            sol.set(mSortedKey, value);
            return mSkippingIterator.skipTo(sol);
        }
        return false;
    }

    @Override
    public void reset() {
        // A live iterator rewinds in place; after next has closed it at end of data, a fresh
        // iterator is taken from the stored sequence; with no sequence, nothing happens.
        if (mSkippingIterator != null) {
            mSkippingIterator.reset();
        } else if (mSequence != null) {
            mSkippingIterator = mSequence.iterator();
        }
    }

    @Override
    public int size() {
        // The sequence reports a long size, which is narrowed to int here.
        return mSequence != null ? (int) mSequence.size() : 0;
    }

    @Override
    public void close() {
        AutoCloser.close(mSequence, mSkippingIterator);
    }

    public static class Builder implements SortedBatchSequence.Builder {

        private final BatchOpContext mContext;
        private final Set<Integer> mOutputVars;
        private final int mSortKey;
        private SolutionSequence.SortedBuilder mBuilder;
        private final LeanSolutionFactory mFactory;

        public Builder(BatchOpContext theContext, final Set<Integer> inputVars,
                       int theSortKey) {
            mContext = theContext;
            mOutputVars = inputVars;
            mSortKey = theSortKey;
            mFactory = new LeanSolutionFactory(mOutputVars);
        }

        /**
         * Created on the first add, so a builder that is never fed produces the empty sequence.
         */
        private void initArray() {
            if (mBuilder == null) {
                mBuilder = ArraySolutionSequence.builder(new SolutionComparator(mSortKey));
            }
        }

        /**
         * Rows are copied into new solutions; the batch itself is not released here.
         */
        @Override
        public void add(final SolutionBatch batch) throws OperatorException {
            initArray();
            final short size = batch.size();
            for (short row = 0; row < size; row++) {
                LeanSolution solution = mFactory.newSolution();
                for (Integer var : mOutputVars) {
                    solution.set(var, batch.get(var.intValue(), row));
                }
                mBuilder.add(solution);
            }
        }

        @Override
        public SortedBatchSequence build() {
            if (mBuilder == null) {
                return new SimpleSortedBatchSequence(mContext, mOutputVars, mFactory, null,
                        mSortKey);
            } else {
                return new SimpleSortedBatchSequence(mContext, mOutputVars, mFactory, mBuilder.build(),
                        mSortKey);
            }
        }

        @Override
        public void close() {
            if (mBuilder != null) {
                mBuilder.close();
            }
        }
    }
}
