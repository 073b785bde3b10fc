/*
 * Wraps an immutable collection of solutions as a sequence. Solutions can come from an existing
 * immutable collection, from any iterable copied into an ImmutableSet, or from a builder backed by
 * ImmutableSet.Builder. of() drains a closeable iterator into such a builder and closes both in a
 * finally block.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import shadow.com.google.common.google.common.collect.ImmutableCollection;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A simple solution sequence wrapping immutable build
 * 
 * @see ImmutableSet
 */
public final class ImmutableSolutionSequence extends AbstractSolutionSequence {

    public ImmutableSolutionSequence(final ImmutableCollection<Solution> theSolutions) {
        super(theSolutions);
    }

    public ImmutableSolutionSequence(final Iterable<Solution> theSolutions) {
        // ImmutableSet.copyOf drops duplicates, keeps first-occurrence order and rejects null
        // elements.
        super(ImmutableSet.copyOf(theSolutions));
    }

    public static SolutionSequence.Builder builder() {
        return new ImmutableSolutionSeqenceBuilder();
    }

    /**
     * Iterate over the items creating a new solution sequence.  The iterator is closed at the end of the method.
     *
     * @param theIteration the iteration of the solutions
     * @return the new solution sequence
     * @throws OperatorException if the solutions cannot be collected
     */
    public static ImmutableSolutionSequence of(CloseableIterator<Solution> theIteration) throws OperatorException{
        ImmutableSolutionSeqenceBuilder aBuilder = new ImmutableSolutionSeqenceBuilder();

        try {
            while (theIteration.hasNext()) {
                aBuilder.add(theIteration.next());
            }

            return aBuilder.build();
        }
        finally {
            // Runs whether collection succeeds or fails. The sequence is already built, so closing
            // the builder does not affect the returned value.
            AutoCloser.close(theIteration, aBuilder);
        }
    }

    private static final class ImmutableSolutionSeqenceBuilder implements SolutionSequence.Builder {

        private final ImmutableSet.Builder<Solution> mBuilder = ImmutableSet.builder();
        /**
         * Counts every add, including duplicates, so adding the same solution twice reports 2
         * while the built set holds 1.
         */
        private int mSize;
        private boolean mClosed;

        private ImmutableSolutionSeqenceBuilder() {
            mSize = 0;
            mClosed = false;
        }

        @Override
        public boolean add(Solution theSolution) {
            mBuilder.add(theSolution);
            mSize++;
            return true;
        }

        @Override
        public long size() {
            return mSize;
        }

        @Override
        public ImmutableSolutionSequence build() {
            // Only build() checks the closed flag; add() does not.
            if (mClosed)
                throw new IllegalStateException("Closed solution sequence builder");
            return new ImmutableSolutionSequence(this.mBuilder.build());
        }

        @Override
        public void close() throws OperatorException {
            mClosed = true;
        }
    }

}
