/*
 * Pairs an iterator with a close action and provides static helpers to build, transform, combine
 * and drain such iterators. The builders wrap a source in an AbstractCloseableIterator whose
 * computeNext pulls from the source and whose close forwards to the source or to a given action.
 * The draining helpers (isEmpty, size, first, toSet, toList) always close the iterator in a
 * finally block, even when reading throws.
 */
package com.selrobex.common.base;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * An {@link Iterator} over a resource that must be closed once the iteration is over.
 *
 * @param <T> the type of the elements
 */
public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {

    /**
     * Releases the resources held by this iterator. Closing an iterator twice has no further effect.
     */
    @Override
    void close();

    /**
     * Returns an iterator without elements.
     */
    static <T> CloseableIterator<T> empty() {
        return toCloseable(Collections.emptyIterator());
    }

    /**
     * Returns an iterator over the single given element.
     */
    static <T> CloseableIterator<T> singleton(final T theElement) {
        return toCloseable(Iterators.singletonIterator(theElement));
    }

    /**
     * Wraps the given iterator; closing the result does nothing, unless the given iterator is itself closeable.
     */
    static <T> CloseableIterator<T> toCloseable(final Iterator<T> theIterator) {
        // An iterator that is already closeable is returned as is, so its own close still runs.
        if (theIterator instanceof CloseableIterator) {
            return (CloseableIterator<T>) theIterator;
        }
        return toCloseable(theIterator, () -> {});
    }

    /**
     * Wraps the given iterator; closing the result runs the given action.
     */
    static <T> CloseableIterator<T> toCloseable(final Iterator<T> theIterator, final Runnable theOnClose) {
        return new AbstractCloseableIterator<T>() {
            private boolean mClosed;

            @Override
            protected T computeNext() {
                // endOfData tells the Guava base class that the iteration is over.
                return theIterator.hasNext() ? theIterator.next() : endOfData();
            }

            @Override
            public void close() {
                if (!mClosed) {
                    // The flag is set before the action runs, so the action runs at most once even
                    // if it throws.
                    mClosed = true;
                    theOnClose.run();
                }
            }
        };
    }

    /**
     * Iterates over the given stream; closing the result closes the stream.
     */
    static <T> CloseableIterator<T> toCloseable(final Stream<T> theStream) {
        return toCloseable(theStream.iterator(), theStream::close);
    }

    /**
     * Returns an iterator over the elements of the given one that closes it and then runs the given action when
     * closed.
     */
    static <T> CloseableIterator<T> onClose(final CloseableIterator<T> theIterator, final Runnable theOnClose) {
        // The cast selects the Iterator overload; the source is closed first, and the action runs
        // even if that close throws.
        return toCloseable((Iterator<T>) theIterator, () -> {
            try {
                theIterator.close();
            }
            finally {
                theOnClose.run();
            }
        });
    }

    /**
     * Returns a view of the given iterator with each element transformed by the function.
     */
    static <F, T> CloseableIterator<T> transform(final CloseableIterator<F> theIterator,
                                                 final Function<? super F, ? extends T> theFunction) {
        // Elements are transformed lazily as they are read, and closing the view closes the
        // source.
        return toCloseable(Iterators.transform(theIterator, theFunction::apply), theIterator::close);
    }

    /**
     * Same as {@link #transform(CloseableIterator, Function)}.
     */
    static <F, T> CloseableIterator<T> map(final CloseableIterator<F> theIterator,
                                           final Function<? super F, ? extends T> theFunction) {
        return transform(theIterator, theFunction);
    }

    /**
     * Returns a view of the given iterator with only the elements that satisfy the predicate.
     */
    static <T> CloseableIterator<T> filter(final CloseableIterator<T> theIterator,
                                           final Predicate<? super T> thePredicate) {
        // Filtering also happens lazily, and closing the view closes the source.
        return toCloseable(Iterators.filter(theIterator, thePredicate::test), theIterator::close);
    }

    /**
     * Returns a view of the given iterator with at most the given number of elements.
     */
    static <T> CloseableIterator<T> limit(final CloseableIterator<T> theIterator, final long theLimit) {
        return new AbstractCloseableIterator<T>() {
            private long mCount = 0;

            @Override
            protected T computeNext() {
                // The count is checked before hasNext, so once the limit is reached the source is
                // not advanced; a limit of 2 over five elements yields two, and the third call
                // ends the iteration.
                if (mCount >= theLimit || !theIterator.hasNext()) {
                    return endOfData();
                }
                mCount++;
                return theIterator.next();
            }

            @Override
            public void close() {
                // There is no closed flag, so every call forwards to the source's close.
                theIterator.close();
            }
        };
    }

    /**
     * Returns the elements of the given iterators one after the other; closing the result closes all of them.
     */
    @SafeVarargs
    static <T> CloseableIterator<T> concat(final CloseableIterator<? extends T>... theIterators) {
        return concat(Arrays.asList(theIterators));
    }

    /**
     * Returns the elements of the given iterators one after the other; closing the result closes all of them.
     */
    static <T> CloseableIterator<T> concat(final Iterable<? extends CloseableIterator<? extends T>> theIterators) {
        // Copying walks the iterable once, so the same iterators feed the concatenation and are
        // handed to AutoCloser.close, including ones never reached.
        final List<CloseableIterator<? extends T>> aIterators = Lists.newArrayList(theIterators);
        return toCloseable(Iterators.concat(aIterators.iterator()), () -> AutoCloser.close(aIterators));
    }

    /**
     * Returns whether the iterator has no element, and closes it.
     */
    static boolean isEmpty(final CloseableIterator<?> theIterator) {
        try {
            return !theIterator.hasNext();
        }
        finally {
            theIterator.close();
        }
    }

    /**
     * Returns the number of remaining elements of the iterator, and closes it.
     */
    static long size(final CloseableIterator<?> theIterator) {
        try {
            long aSize = 0;
            while (theIterator.hasNext()) {
                // Counts by consuming the elements, so the iterator is exhausted afterwards.
                theIterator.next();
                aSize++;
            }
            return aSize;
        }
        finally {
            theIterator.close();
        }
    }

    /**
     * Returns the next element of the iterator, if any, and closes it.
     */
    static <T> Optional<T> first(final CloseableIterator<T> theIterator) {
        try {
            // A null element yields an empty Optional, the same result as no element.
            return theIterator.hasNext() ? Optional.ofNullable(theIterator.next()) : Optional.empty();
        }
        finally {
            theIterator.close();
        }
    }

    /**
     * Returns the remaining elements of the iterator as a set, and closes it.
     */
    static <T> Set<T> toSet(final CloseableIterator<T> theIterator) {
        try {
            // Guava's immutable set rejects null elements with NullPointerException and keeps one
            // of each duplicate, in first-seen order.
            return ImmutableSet.copyOf(theIterator);
        }
        finally {
            theIterator.close();
        }
    }

    /**
     * Returns the remaining elements of the iterator as a list, and closes it.
     */
    static <T> List<T> toList(final CloseableIterator<T> theIterator) {
        try {
            // Null elements throw NullPointerException here too; order and duplicates are kept.
            return ImmutableList.copyOf(theIterator);
        }
        finally {
            theIterator.close();
        }
    }

    /**
     * Closes the iterator, if not null, logging nothing and ignoring any runtime exception it throws.
     */
    static void closeQuietly(final CloseableIterator<?> theIterator) {
        if (theIterator != null) {
            try {
                // Only RuntimeException is swallowed; errors still propagate.
                theIterator.close();
            }
            catch (RuntimeException e) {
                // ignored: closing quietly
            }
        }
    }

    /**
     * Base for closeable iterators computing their elements with {@link #computeNext()}, as Guava's
     * {@link AbstractIterator}; closing does nothing unless overridden.
     */
    abstract class AbstractCloseableIterator<T> extends AbstractIterator<T> implements CloseableIterator<T> {

        /**
         * As a member of an interface, this class is implicitly public and static.
         */
        @Override
        public void close() {
        }
    }
}
