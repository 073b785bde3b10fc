package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.google.errorprone.annotations.MustBeClosed;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

/**
 * @see SolutionSequences
 * @see SolutionSequence.Builder
 */
public interface SolutionSequence extends AutoCloseable,
                                          Iterable<Solution> {
    /**
     * Long.MAX_VALUE marks a sequence whose size is not known.
     */
    public static final long UNKNOWN_SIZE = Long.MAX_VALUE;

    @Override
    @Nonnull
    @MustBeClosed
    public abstract CloseableIterator<Solution> iterator();

    /**
     * This method can be considered as effectively equivalent to {@link java.util.Collection#isEmpty()}
     * for standard mutable collections.
     * <p>
     * Note that while the presence of this method implies some element of state for any
     * implementation of {@link SolutionSequence}, it is intended to be present for use with
     * the convenience and enrichment methods of this class.
     */
    public abstract boolean isEmpty();

    /**
     * The default is the exact isEmpty check, negated. Overrides may answer true for a sequence
     * that turns out empty.
     */
    default boolean couldBeNonEmpty() {
        return !isEmpty();
    }

    /**
     * @return the size of this sequence.
     */
    public abstract long size();

    @Override
    public abstract void close() throws OperatorException;

    /**
     * The returned stream is sequential and must be closed. Closing it closes the iterator opened
     * here. A size() other than UNKNOWN_SIZE is passed as the stream's size, so it should match the
     * element count.
     */
    @MustBeClosed
    default Stream<Solution> stream() {
        int aCharacteristics = Spliterator.IMMUTABLE | Spliterator.NONNULL;

        // Only sorted sequences are reported as ORDERED and SORTED. Any other sequence streams
        // with no order promised.
        if (this instanceof SortedSolutionSequence) {
            aCharacteristics |= Spliterator.ORDERED | Spliterator.SORTED;
        }

        CloseableIterator<Solution> aIterator = iterator();
        long aSize = size();
        Stream<Solution> aStream = StreamSupport.stream(aSize == UNKNOWN_SIZE
                                                        ? Spliterators.spliteratorUnknownSize(aIterator, aCharacteristics)
                                                        : Spliterators.spliterator(aIterator, aSize, aCharacteristics), false);
        // Without onClose, the iterator opened here would never be closed.
        return aStream.onClose(aIterator::close);
    }

    public interface Builder extends AutoCloseable {

        /**
         * Insert the given solution
         *
         * @param theSolution a {@link Solution} to be added to this SolutionSequence.
         * @return whether the given {@link Solution} was accepted into this builder
         * or not. This value may always be "true" for certain implementations, however
         * if the implementation caps the amount of {@link Solution}s that may be
         * stored, this may indicate an exceptional circumstance.
         */
        public abstract boolean add(Solution theSolution) throws OperatorException;

        public abstract SolutionSequence build() throws OperatorException;


        @Override
        public abstract void close() throws OperatorException;

        /**
         * @return the size of the sequence, if the new sequence were to be built.
         */
        public abstract long size();
    }

    /**
     * A flyweight may change after later use of the builder, so it should be consumed before the
     * builder is reset or refilled.
     */
    public interface ResettableBuilder extends Builder {

        /**
         * Reset this builder so that it may be populated by a new sequence of elements.
         */
        public abstract void reset();

        /**
         * A <em>flyweight</em> sequence that may be reused (i.e. modified) after a call
         * to  {@link #build()}
         */
        public abstract SolutionSequence buildFlyweight();
    }

    interface SortedBuilder extends Builder {

        public abstract boolean add(Solution theElm) throws OperatorException;

        @Override
        public abstract SortedSolutionSequence build() throws OperatorException;
    }

    @FunctionalInterface
    public interface BuilderFactory<E extends Builder> {

        /**
         * get a new {@link Builder}
         */
        E get(OperationTracker theTracker);
    }

    /**
     * Iteration over a sorted sequence uses a SkippingIterator.
     */
    interface SortedSolutionSequence extends SolutionSequence {

        @Override
        SkippingIterator<Solution> iterator();

        int sortKey();

    }
}
