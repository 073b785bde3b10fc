/*
 * Keeps solutions in an array sorted by a SolutionComparator and serves skipping iterators over
 * the first mSize slots. The private builder either grows its own array from 16 slots or adopts a
 * caller's array and length. Its build() sorts that filled prefix in place and wraps the same
 * array without copying it. Closing the sequence nulls every slot and marks it closed; iterator()
 * then throws.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Sorter;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;

import java.util.Arrays;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A sorted solution sequence stored in an array
 */
public final class ArraySolutionSequence implements SolutionSequence.SortedSolutionSequence {

    private final int mSize;
    /**
     * May be longer than mSize; slots at index mSize and beyond are not part of the sequence.
     */
    private final Solution[] mSolutions;
    private final SolutionComparator mComparator;
    private boolean mClosed = false;

    private ArraySolutionSequence(final Solution[] theSolutions, final int theSize, final SolutionComparator theSolutionComparator) {
        mSolutions = theSolutions;
        mComparator = theSolutionComparator;
        mSize = theSize;
    }

    @Override
    public boolean isEmpty() {
        return mSize == 0;
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public void close() throws OperatorException {
        // Clears the whole array. When the sequence came from fromArray, this is the caller's own
        // array, because it is never copied.
        Arrays.fill(mSolutions, null);
        mClosed = true;
    }

    @Override
    public int sortKey() {
        return mComparator.getComparisonAttribute();
    }

    @Override
    public SkippingIterator<Solution> iterator() {
        // Throws IllegalStateException once close() has run.
        Preconditions.checkState(!mClosed, "The sequence has been closed");
        return SkippingIterators.forArray(mSolutions, 0, mSize, mComparator);
    }

    public static ArraySolutionSequence fromArray(Solution[] solutions, int len, int sortKey) {
        // The caller's array is sorted in place over [0, len) and used directly as storage;
        // sortKey becomes the comparator's attribute.
        return new ArraySolutionSequenceBuilder(new SolutionComparator(sortKey), solutions, len).build();
    }

    /**
     * @param theComparator the comparator that is used for the solutions
     * @return the instance for creating new {@link ArraySolutionSequence}.
     */
    public static SolutionSequence.SortedBuilder builder(final SolutionComparator theComparator) {
        return new ArraySolutionSequenceBuilder(theComparator, 16);
    }

    /**
     * @param theComparator the comparator that is used for the solutions
     * @return the builder factory for creating new {@link ArraySolutionSequence}.
     */
    public static SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> factory(final SolutionComparator theComparator) {
        // The hook argument is ignored; each call yields a fresh builder with the given
        // comparator.
        return theHook -> builder(theComparator);
    }

    private static final class ArraySolutionSequenceBuilder implements SolutionSequence.SortedBuilder {

        private final SolutionComparator mSolutionComparator;
        private Solution[] mSolutions;
        private int mSize;

        ArraySolutionSequenceBuilder(final SolutionComparator theComparator, final int theExpectedCapacity) {
            mSolutionComparator = theComparator;
            mSolutions = new Solution[theExpectedCapacity];
            mSize = 0;
        }

        /**
         * Adopts the array without copying it. The size must not exceed its length, which is
         * checked only when assertions are enabled.
         */
        ArraySolutionSequenceBuilder(final SolutionComparator cmp, Solution[] solutions, int size) {
            assert size <= solutions.length;
            mSolutionComparator = cmp;
            mSolutions = solutions;
            mSize = size;
        }

        @Override
        public long size() {
            return mSize;
        }

        @Override
        public boolean add(final Solution theSolution) throws OperatorException {
            if (mSolutions.length == mSize) {
                // Capacity doubles when the array is full; for example, the 17th add to a 16-slot
                // array copies it into 32 slots.
                mSolutions = Arrays.copyOf(mSolutions, mSize << 1);
            }
            mSolutions[mSize++] = theSolution;
            // Always returns true, and duplicates are kept.
            return true;
        }

        @Override
        public ArraySolutionSequence build() throws OperatorException {
            // Sorts only the filled prefix, in place. The built sequence then shares this array,
            // and closing the builder afterwards drops only the builder's reference.
            new Sorter.QuickSorter<>(mSolutionComparator).sort(mSolutions, 0, mSize);
            return new ArraySolutionSequence(mSolutions, mSize, mSolutionComparator);
        }

        @Override
        public void close() throws OperatorException {
            mSolutions = null;
        }
    }
}
