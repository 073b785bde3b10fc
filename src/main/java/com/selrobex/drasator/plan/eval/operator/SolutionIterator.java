/*
 * Iterates solutions while also reporting their sort order and releasing resources on close. The
 * static factories wrap plain iterators, streams, arrays and mapping functions in
 * AbstractSolutionIterator, so each one only supplies computeNext, close and getSortType. Elements
 * are pulled lazily from the source on each hasNext. Closing is forwarded to whatever owns the
 * source: an onClose action, the wrapped iterator, the stream, or inputs that are AutoCloseable.
 * Every factory reports UNSORTED except map, which reports its source's sort type and the order
 * given by the caller.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.SortType;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;

import shadow.com.google.common.google.common.collect.AbstractIterator;

/**
 * An interface similar to a {@link Iterator} for {@link Solution}s
 */
public interface SolutionIterator<S extends Solution> extends Iterator<S>, CloseableIterator<S> {

    /**
     * Guava's AbstractIterator implements hasNext and next on top of computeNext, which signals
     * exhaustion by returning endOfData().
     */
    abstract class AbstractSolutionIterator<S extends Solution> extends AbstractIterator<S> implements SolutionIterator<S> {
    }

    SortType getSortType();

    default boolean setsMultiplicity() {
        return false;
    }

    /**
     * After its first check it stays at end of data, and close does nothing, so this one instance
     * can be shared by every caller.
     */
    SolutionIterator<Solution> EMPTY = new AbstractSolutionIterator<Solution>() {
        @Override
        public SortType getSortType() {
            return SortType.UNSORTED;
        }

        @Override
        public void close() {
        }

        @Override
        protected Solution computeNext() {
            return endOfData();
        }
    };

    /**
     * The unchecked cast is harmless because EMPTY never yields an element of any type.
     */
    static <S extends Solution> SolutionIterator<S> empty() {
        //noinspection unchecked
        return (SolutionIterator) EMPTY;
    }

    /**
     * The given sort type is reported exactly as passed and is not checked against the elements;
     * close only runs theOnClose and does not touch theSource.
     */
    static <T extends Solution> SolutionIterator<T> of(Iterator<T> theSource, SortType theSortType, Runnable theOnClose) {
        return new AbstractSolutionIterator<T>() {
            @Override
            protected T computeNext() {
                return theSource.hasNext() ? theSource.next() : endOfData();
            }

            @Override
            public void close() throws RuntimeException {
                theOnClose.run();
            }

            @Override
            public SortType getSortType() {
                return theSortType;
            }
        };
    }

    /**
     * Applies theMapper to each element as it is pulled. The source's sort type is passed through
     * unchanged, so it only holds if the mapper keeps that order. Closing closes the source.
     */
    static <T extends Solution, U extends Solution> SolutionIterator<T> map(SolutionIterator<U> theSource, Function<? super U, T> theMapper) {
        return new AbstractSolutionIterator<T>() {
            @Override
            protected T computeNext() {
                return theSource.hasNext() ? theMapper.apply(theSource.next()) : endOfData();
            }

            @Override
            public void close() throws RuntimeException {
                theSource.close();
            }

            @Override
            public SortType getSortType() {
                return theSource.getSortType();
            }
        };
    }

    /**
     * Closing the returned iterator closes the stream, which runs the stream's own close handlers.
     */
    static <T extends Solution> SolutionIterator<T> of(Stream<T> theStream) {
        return of(theStream.iterator(), SortType.UNSORTED, theStream::close);
    }

    static <T extends Solution> SolutionIterator<T> of(CloseableIterator<T> theStream) {
        return of(theStream, SortType.UNSORTED, theStream::close);
    }

    /**
     * Goes through an array stream, so the result reports UNSORTED whatever order the elements are
     * in.
     */
    @SafeVarargs
    static <T extends Solution> SolutionIterator<T> of(T... theElements) {
        return of(Arrays.stream(theElements));
    }

    static <T extends Solution> SolutionIterator<T> flatten(Stream<Stream<T>> theStream) {
        CloseableIterator<T> aFlatIterator = Streams.flatIterator(theStream);
        return of(aFlatIterator, SortType.UNSORTED, aFlatIterator::close);
    }

    /**
     * close only acts when the input iterator is AutoCloseable, closing it through AutoCloser;
     * otherwise the inputs are left as they are.
     */
    static <I> SolutionIterator<Solution> mapIterator(Iterator<I> theInputs, Function<I, Solution> theMapper) {
        return new AbstractSolutionIterator<Solution>() {
            @Override
            public SortType getSortType() {
                return SortType.UNSORTED;
            }

            @Override
            public void close() {
                if (theInputs instanceof AutoCloseable) {
                    AutoCloser.close(((AutoCloseable) theInputs));
                }
            }

            @CheckForNull
            @Override
            protected Solution computeNext() {
                return theInputs.hasNext() ? theMapper.apply(theInputs.next()) : endOfData();
            }
        };
    }
}
