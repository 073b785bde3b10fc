/*
 * Marks a solution sequence as sorted on one variable without sorting anything; iteration yields
 * the wrapped sequence's own order. The builder forwards adds to an inner builder. On build, it
 * wraps the result with the sort key, or returns SolutionSequences.empty() when the result is
 * empty. Iterators compare solutions by the value at the sort key and implement skipTo as a
 * forward scan.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;

import java.util.Comparator;

/**
 * A solution sequence that is sorted on the value of a given attribute.
 */
public class ExternallySortedSolutionSequence implements SolutionSequence.SortedSolutionSequence {

    /**
     * The sequence being sorted
     */
    private final SolutionSequence mSequence;

    /**
     * Variable whose value is used to sort the sequence.
     */
    private final int mSortKey;

    private ExternallySortedSolutionSequence(final SolutionSequence theSequence, final int theSortKey) {
        mSequence = theSequence;
        mSortKey = theSortKey;
    }

    @Override
    public int sortKey() {
        return mSortKey;
    }

    @Override
    public boolean isEmpty() {
        return mSequence.isEmpty();
    }

    @Override
    public long size() {
        return mSequence.size();
    }

    @Override
    public void close() throws OperatorException {
        mSequence.close();
    }

    @Override
    public SkippingIterator<Solution> iterator() {
        // Ordering uses the natural order of the values at mSortKey, so those values must be
        // mutually Comparable.
        return new AbstractSkippingIterator<Solution>(Comparator.comparing(s -> s.get(mSortKey))) {

            // Each skipping iterator owns one underlying iterator, which is replaced on reset.
            private CloseableIterator<Solution> iterator = mSequence.iterator();

            @Override
            protected Solution computeNext() {
                    return iterator.hasNext() ? iterator.next() : endOfData();
            }

            @Override
            protected Solution computeSkipTo(final Solution target) {
                Comparator<Solution> cmp = comparator();
                Solution solution;
                // Reads forward until the first solution not less than the target, or until null
                // at the end. For values 1, 3 and 5 with a target of 4, it consumes 1 and 3 and
                // returns 5.
                while ((solution = computeNext()) != null && cmp.compare(solution, target) < 0) { }
                return solution;
            }

            @Override
            protected void performReset() {
                // Reset closes the current iterator and starts again from the beginning of the
                // wrapped sequence.
                iterator.close();
                iterator = mSequence.iterator();
            }

            @Override
            public void close() {
                iterator.close();
            }
        };
    }

    public static SolutionSequence.SortedBuilder builder(final SolutionSequence.Builder theBuilder, final int theSortKey) {
        return new Builder(theBuilder, theSortKey);
    }

    private static class Builder implements SolutionSequence.SortedBuilder {

        /**
         * The builder for the solutions which will later be sorted
         */
        private final SolutionSequence.Builder mBuilder;

        /**
         * Variable whose value will be used to sort the solutions.
         */
        private final int mSortKey;

        Builder(final SolutionSequence.Builder theBuilder, final int theSortKey) {
            mBuilder = theBuilder;
            mSortKey = theSortKey;
        }

        @Override
        public void close() throws OperatorException {
            mBuilder.close();
        }

        @Override
        public long size() {
            return mBuilder.size();
        }

        @Override
        public boolean add(final Solution theSolution) throws OperatorException {
            // Solutions are passed through with no ordering check.
            return mBuilder.add(theSolution);
        }

        @Override
        public SolutionSequence.SortedSolutionSequence build() throws OperatorException {
            SolutionSequence seq = mBuilder.build();
            // An empty result returns the shared empty sequence instead of a wrapper.
            return seq.isEmpty() ? SolutionSequences.empty() : new ExternallySortedSolutionSequence(seq, mSortKey);
        }
    }

}
