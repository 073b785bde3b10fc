/*
 * Static helpers for building SolutionSequence instances and filling builders. of chooses a shared
 * empty sequence, a one-element sequence or an ImmutableSolutionSequence by argument count, and
 * of(Iterable, long) wraps any iterable with a size chosen by the caller. The addAll and removeAll
 * helpers loop over the given solutions into a builder or a MutableSolutionSequence. The copying
 * factories wrap builders from another factory so that each add receives theSolution.copy()
 * instead of the caller's instance, while build, close and size are delegated unchanged.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.plan.eval.operator.util.ImmutableSolutionSequence;

import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

public final class SolutionSequences {

    /**
     * Throwing here keeps the utility class from being instantiated, even through reflection.
     */
    private SolutionSequences() {
        throw new AssertionError();
    }

    /**
     * Every call returns the same shared instance.
     */
    public static EmptySolutionSequence empty() {
        return EMPTY_SOLUTION_SEQUENCE;
    }

    /**
     * A null solution fails fast here with a NullPointerException from Preconditions.checkNotNull.
     */
    public static SolutionSequence singleton(Solution theSoln) {
        Preconditions.checkNotNull(theSoln);
        return new SingletonSolutionSequence(theSoln);
    }

    /**
     * For example, null or zero arguments give empty(), one gives a singleton, and three give an
     * ImmutableSolutionSequence over an Arrays.asList view of the array.
     */
    public static SolutionSequence of(Solution... theSolns) {
        if (theSolns == null || theSolns.length == 0) {
            return empty();
        }
        else if (theSolns.length == 1) {
            return singleton(theSolns[0]);
        }
        else {
            return new ImmutableSolutionSequence(Arrays.asList(theSolns));
        }
    }

    /**
     * insert all of the elements in <tt>iterable</tt> into
     * <tt>theBuilder</tt>. Not just
     * that, but we return <tt>theBuilder</tt> so that you may
     * chain method calls.
     */
    @Nonnull
    public static <T extends SolutionSequence.Builder> T addAll(@Nonnull T theBuilder, Iterable<Solution> iterable) throws OperatorException {
        // The boolean returned by add is ignored, so solutions the builder rejects are not
        // reported to the caller.
        for (Solution aEntry : iterable) {
            theBuilder.add(aEntry);
        }

        return theBuilder;
    }

    /**
     * Returns the sum of multiplicities rather than the element count. For example, solutions with
     * multiplicities 2, 1 and 3 give 6. A multiplicity is counted before add is called, so it is
     * included even if add rejects the solution.
     */
    public static <T extends SolutionSequence.Builder> long addAll(@Nonnull T theBuilder, Iterator<? extends Solution> iterator) throws OperatorException {
        long aCardinality = 0L;

        while (iterator.hasNext()) {
            Solution aSolution = iterator.next();
            aCardinality += aSolution.getMultiplicity();
            theBuilder.add(aSolution);
        }

        return aCardinality;
    }

    /**
     * Every add is tried even after one is rejected; true only if all were added. An empty
     * iterable returns true.
     */
    public static boolean addAll(@Nonnull MutableSolutionSequence theSeq, Iterable<Solution> iterable) {
        boolean added = true;
        for (Solution aSoln : iterable) {
            // add is the left operand of && so it still runs after an earlier failure has set
            // added to false.
            added = theSeq.add(aSoln) && added;
        }

        return added;
    }

    /**
     * Like addAll, every remove is tried even after one fails; true only if all succeeded.
     * An empty iterable returns true.
     */
    public static boolean removeAll(@Nonnull MutableSolutionSequence theSeq, Iterable<Solution> iterable) {
        boolean removed = true;
        for (Solution aSoln : iterable) {
            // Same operand order as in addAll, so remove is still attempted after a failure.
            removed = theSeq.remove(aSoln) && removed;
        }

        return removed;
    }

    /**
     * Counts as both sorted and multi-iterable, so it can stand in wherever either kind is
     * expected. Equality is by identity and hashCode is fixed at 0, which fits the single shared
     * instance.
     */
    public static final class EmptySolutionSequence
            implements SolutionSequence.SortedSolutionSequence, MultiIterationSolutionSequence {

        @Override
        public SkippingIterator<Solution> iterator() {
            return SkippingIterators.emptyIterator();
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public long size() {
            return 0;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public boolean equals(Object theObj) {
            return theObj == this;
        }

        @Override
        public void close() throws OperatorException {
        }

        @Override
        public int sortKey() {
            return -1;
        }

    }

    private static final EmptySolutionSequence EMPTY_SOLUTION_SEQUENCE = new EmptySolutionSequence();

    /**
     * The caller's size is taken on trust: isEmpty and size come from theSize, not from the
     * iterable, and stream() uses that size to size its spliterator. Each iterator() call asks
     * theIterable for a fresh iterator, and close does nothing.
     */
    public static SolutionSequence of(final Iterable<Solution> theIterable, final long theSize) {
        return new SolutionSequence() {

            @Nonnull
            @Override
            public CloseableIterator<Solution> iterator() {
                return CloseableIterator.<Solution>toCloseable(theIterable.iterator());
            }

            @Override
            public boolean isEmpty() {
                return theSize == 0;
            }

            @Override
            public long size() {
                return theSize;
            }

            @Override
            public void close() throws OperatorException {
            }

        };
    }

    /**
     * Each get call builds a new inner builder for the same tracker and wraps it, so builders from
     * this factory never share state with each other.
     */
    public static <B extends SolutionSequence.Builder> SolutionSequence.BuilderFactory<SolutionSequence.Builder> copyingFactory(final SolutionSequence.BuilderFactory<B> theFactory) {
        return theTracker -> new CopyingBuilder(theFactory.get(theTracker));
    }

    public static <B extends MultiIterationSolutionSequence.Builder> MultiIterationSolutionSequence.BuilderFactory<MultiIterationSolutionSequence.Builder> copyingFactory(final MultiIterationSolutionSequence.BuilderFactory<B> theFactory) {
        return theTracker -> new CopyingMultiIterationBuilder(theFactory.get(theTracker));
    }

    public static SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> copyingSortedFactory(final SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> theFactory) {
        return theTracker -> new CopyingSortedBuilder(theFactory.get(theTracker));
    }

    /**
     * Only add differs from the wrapped builder; all other calls are forwarded unchanged.
     */
    private static class CopyingBuilder
            implements SolutionSequence.Builder {

        final SolutionSequence.Builder mBuilder;

        CopyingBuilder(SolutionSequence.Builder theBuilder) {
            mBuilder = theBuilder;
        }

        @Override
        public boolean add(Solution theSolution) throws OperatorException {
            // The copy is taken before add, so the builder never holds the caller's instance.
            return mBuilder.add(theSolution.copy());
        }

        @Override
        public SolutionSequence build() throws OperatorException {
            return mBuilder.build();
        }

        @Override
        public void close() throws OperatorException {
            mBuilder.close();
        }

        @Override
        public long size() {
            return mBuilder.size();
        }
    }

    private static final class CopyingMultiIterationBuilder
            extends CopyingBuilder
            implements MultiIterationSolutionSequence.Builder {

        CopyingMultiIterationBuilder(MultiIterationSolutionSequence.Builder theBuilder) {
            super(theBuilder);
        }

        /**
         * super.build() is declared to return a plain SolutionSequence, so its result is cast back
         * to the narrower type this builder promises.
         */
        @Override
        public MultiIterationSolutionSequence build() throws OperatorException {
            return (MultiIterationSolutionSequence) super.build();
        }
    }

    private static final class CopyingSortedBuilder
            extends CopyingBuilder
            implements SolutionSequence.SortedBuilder {

        CopyingSortedBuilder(SolutionSequence.SortedBuilder theBuilder) {
            super(theBuilder);
        }

        @Override
        public SolutionSequence.SortedSolutionSequence build() throws OperatorException {
            return (SolutionSequence.SortedSolutionSequence) super.build();
        }
    }

    /**
     * Holds exactly one solution. Two singleton sequences are equal when their solutions are
     * equal, and the hash code is taken from that solution.
     */
    private static final class SingletonSolutionSequence
            implements SolutionSequence {

        private final Solution mSolution;

        private SingletonSolutionSequence(Solution theSolution) {
            mSolution = theSolution;
        }

        @Override
        public int hashCode() {
            return mSolution.hashCode();
        }

        @Override
        public boolean equals(Object theObj) {
            if (theObj == null) {
                return false;
            }
            else if (theObj == this) {
                return true;
            }
            else if (theObj instanceof SingletonSolutionSequence) {
                SingletonSolutionSequence aSeq = (SingletonSolutionSequence) theObj;
                return mSolution.equals(aSeq.mSolution);
            }
            else {
                return false;
            }
        }

        @Override
        public CloseableIterator<Solution> iterator() {
            return CloseableIterator.singleton(mSolution);
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public long size() {
            return 1;
        }

        @Override
        public void close() throws OperatorException {
        }
    }
}
