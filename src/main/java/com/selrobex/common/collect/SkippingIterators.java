package com.selrobex.common.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import com.selrobex.common.base.AutoCloser;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Factories and combinators of {@link SkippingIterator skipping iterators}.
 */
public final class SkippingIterators {

    private static final Comparator<Object> ALL_EQUAL = (theFirst, theSecond) -> 0;

    private SkippingIterators() {
        throw new AssertionError();
    }

    /**
     * Returns an iterator without elements.
     */
    @SuppressWarnings("unchecked")
    public static <T> PeekingSkippingIterator<T> emptyIterator() {
        return forArray((T[]) new Object[0], (Comparator<T>) ALL_EQUAL);
    }

    /**
     * Returns an iterator over one element.
     */
    @SuppressWarnings("unchecked")
    public static <T> PeekingSkippingIterator<T> singletonIterator(final T theElement, final Comparator<T> theComparator) {
        return forArray((T[]) new Object[] { theElement }, theComparator);
    }

    public static <T> PeekingSkippingIterator<T> forArray(final T[] theArray, final Comparator<T> theComparator) {
        return forArray(theArray, 0, theArray.length, theComparator);
    }

    /**
     * Returns an iterator over the sorted range {@code [theBegin, theEnd)} of the array; skipping is a binary search.
     */
    public static <T> PeekingSkippingIterator<T> forArray(final T[] theArray, final int theBegin, final int theEnd,
                                                          final Comparator<T> theComparator) {
        Preconditions.checkPositionIndexes(theBegin, theEnd, theArray.length);
        return new AbstractSkippingIterator<T>(theComparator) {
            private int mPos = theBegin;

            @Override
            protected T computeNext() {
                return mPos < theEnd ? theArray[mPos++] : endOfData();
            }

            @Override
            protected T computeSkipTo(final T theElement) {
                int aLow = mPos;
                int aHigh = theEnd;
                while (aLow < aHigh) {
                    final int aMid = (aLow + aHigh) >>> 1;
                    if (mComparator.compare(theArray[aMid], theElement) < 0) {
                        aLow = aMid + 1;
                    }
                    else {
                        aHigh = aMid;
                    }
                }
                mPos = aLow;
                return computeNext();
            }

            @Override
            protected void performReset() {
                mPos = theBegin;
            }

            @Override
            public long estimatedSize() {
                return theEnd - theBegin;
            }
        };
    }

    /**
     * Base of the iterators over another skipping iterator.
     */
    private abstract static class Wrapper<F, T> extends AbstractSkippingIterator<T> {
        protected final SkippingIterator<F> mDelegate;

        Wrapper(final SkippingIterator<F> theDelegate, final Comparator<T> theComparator) {
            super(theComparator);
            mDelegate = theDelegate;
        }

        @Override
        protected void performReset() {
            mDelegate.reset();
        }

        @Override
        public long estimatedSize() {
            return mDelegate.estimatedSize();
        }

        @Override
        public void close() {
            super.close();
            mDelegate.close();
        }
    }

    /**
     * Returns a view of the iterator with only the elements that satisfy the predicate. A {@link ResettablePredicate}
     * is reset and closed with the iterator.
     */
    public static <T> PeekingSkippingIterator<T> filter(final SkippingIterator<T> theIterator, final Predicate<? super T> thePredicate) {
        return new Wrapper<T, T>(theIterator, theIterator.comparator()) {
            @Override
            protected T computeNext() {
                while (mDelegate.hasNext()) {
                    final T aNext = mDelegate.next();
                    if (thePredicate.test(aNext)) {
                        return aNext;
                    }
                }
                return endOfData();
            }

            @Override
            protected T computeSkipTo(final T theElement) {
                return mDelegate.skipTo(theElement) ? computeNext() : null;
            }

            @Override
            protected void performReset() {
                super.performReset();
                if (thePredicate instanceof ResettablePredicate) {
                    ((ResettablePredicate<?>) thePredicate).reset();
                }
            }

            @Override
            public void close() {
                try {
                    super.close();
                }
                finally {
                    if (thePredicate instanceof ResettablePredicate) {
                        ((ResettablePredicate<?>) thePredicate).close();
                    }
                }
            }
        };
    }

    /**
     * Returns a view of the iterator with each element transformed by the function; the inverse function turns a skip
     * target into one of the underlying iterator, and the comparator orders the transformed elements the same way.
     */
    public static <F, T> PeekingSkippingIterator<T> transform(final SkippingIterator<F> theIterator,
                                                              final Function<? super F, ? extends T> theFunction,
                                                              final Function<? super T, ? extends F> theInverse,
                                                              final Comparator<T> theComparator) {
        return new Wrapper<F, T>(theIterator, theComparator) {
            @Override
            protected T computeNext() {
                return mDelegate.hasNext() ? theFunction.apply(mDelegate.next()) : endOfData();
            }

            @Override
            protected T computeSkipTo(final T theElement) {
                return mDelegate.skipTo(theInverse.apply(theElement)) ? theFunction.apply(mDelegate.next()) : null;
            }
        };
    }

    /**
     * Returns a peeking view of the iterator.
     */
    public static <T> PeekingSkippingIterator<T> peekingIterator(final SkippingIterator<T> theIterator) {
        if (theIterator instanceof PeekingSkippingIterator) {
            return (PeekingSkippingIterator<T>) theIterator;
        }
        return new Wrapper<T, T>(theIterator, theIterator.comparator()) {
            @Override
            protected T computeNext() {
                return mDelegate.hasNext() ? mDelegate.next() : endOfData();
            }

            @Override
            protected T computeSkipTo(final T theElement) {
                return mDelegate.skipTo(theElement) ? mDelegate.next() : null;
            }
        };
    }

    /**
     * Returns the elements of the iterator that are smaller than the bound.
     */
    public static <T> PeekingSkippingIterator<T> iterateUntil(final SkippingIterator<T> theIterator, final T theEnd) {
        return new Wrapper<T, T>(theIterator, theIterator.comparator()) {
            private T check(final T theNext) {
                return mComparator.compare(theNext, theEnd) < 0 ? theNext : endOfData();
            }

            @Override
            protected T computeNext() {
                return mDelegate.hasNext() ? check(mDelegate.next()) : endOfData();
            }

            @Override
            protected T computeSkipTo(final T theElement) {
                return mDelegate.skipTo(theElement) ? check(mDelegate.next()) : null;
            }
        };
    }

    /**
     * Returns the elements of the iterator that are greater or equal to the given one.
     */
    public static <T> PeekingSkippingIterator<T> iterateBeginning(final SkippingIterator<T> theIterator, final T theBegin) {
        return new Wrapper<T, T>(theIterator, theIterator.comparator()) {
            private boolean mStarted = false;

            @Override
            protected T computeNext() {
                if (!mStarted) {
                    mStarted = true;
                    return computeSkipTo(theBegin);
                }
                return mDelegate.hasNext() ? mDelegate.next() : endOfData();
            }

            @Override
            protected T computeSkipTo(final T theElement) {
                mStarted = true;
                final T aTarget = mComparator.compare(theElement, theBegin) < 0 ? theBegin : theElement;
                return mDelegate.skipTo(aTarget) ? mDelegate.next() : null;
            }

            @Override
            protected void performReset() {
                super.performReset();
                mStarted = false;
            }
        };
    }

    /**
     * Returns the elements of the iterator from the first bound (inclusive) to the second one (exclusive).
     */
    public static <T> PeekingSkippingIterator<T> iterateRange(final SkippingIterator<T> theIterator, final T theBegin, final T theEnd) {
        return iterateUntil(iterateBeginning(theIterator, theBegin), theEnd);
    }

    /**
     * Returns the given element followed by the elements of the iterator; the element must not be greater than them.
     */
    public static <T> PeekingSkippingIterator<T> prepend(final T theFirst, final SkippingIterator<T> theIterator) {
        return new Wrapper<T, T>(theIterator, theIterator.comparator()) {
            private boolean mFirstDone = false;

            @Override
            protected T computeNext() {
                if (!mFirstDone) {
                    mFirstDone = true;
                    return theFirst;
                }
                return mDelegate.hasNext() ? mDelegate.next() : endOfData();
            }

            @Override
            protected T computeSkipTo(final T theElement) {
                if (!mFirstDone) {
                    mFirstDone = true;
                    if (mComparator.compare(theFirst, theElement) >= 0) {
                        return theFirst;
                    }
                }
                return mDelegate.skipTo(theElement) ? mDelegate.next() : null;
            }

            @Override
            protected void performReset() {
                super.performReset();
                mFirstDone = false;
            }
        };
    }

    /**
     * Returns the iterator, which also closes the given resource when closed.
     */
    public static <T> PeekingSkippingIterator<T> appendCloseable(final SkippingIterator<T> theIterator, final AutoCloseable theCloseable) {
        return new Wrapper<T, T>(theIterator, theIterator.comparator()) {
            @Override
            protected T computeNext() {
                return mDelegate.hasNext() ? mDelegate.next() : endOfData();
            }

            @Override
            protected T computeSkipTo(final T theElement) {
                return mDelegate.skipTo(theElement) ? mDelegate.next() : null;
            }

            @Override
            public void close() {
                AutoCloser.close(super::close, theCloseable);
            }
        };
    }

    /**
     * Returns the elements of the iterators one after the other; each one must only have elements greater than the
     * ones of the iterators before it for skipping to work. Closing the result closes them all.
     */
    @SafeVarargs
    public static <T> PeekingSkippingIterator<T> concat(final SkippingIterator<T>... theIterators) {
        final List<SkippingIterator<T>> aIterators = Arrays.asList(theIterators);
        final Comparator<T> aComparator = aIterators.isEmpty() ? null : aIterators.get(0).comparator();
        long aSize = 0;
        for (SkippingIterator<T> aIterator : aIterators) {
            final long aEstimate = aIterator.estimatedSize();
            aSize = aSize < 0 || aEstimate < 0 ? -1 : aSize + aEstimate;
        }
        return concat(ResettableIterators.fromList(aIterators), aComparator, aSize);
    }

    /**
     * Returns the elements of the iterators given by the resettable iterator, one after the other; closing the result
     * closes the iterators it opened, and the given iterator if it is closeable.
     */
    @SuppressWarnings("unchecked")
    public static <T> PeekingSkippingIterator<T> concat(final ResettableIterator<? extends SkippingIterator<T>> theIterators,
                                                        final Comparator<T> theComparator, final long theEstimatedSize) {
        return new AbstractSkippingIterator<T>(theComparator == null ? (Comparator<T>) ALL_EQUAL : theComparator) {
            private final List<SkippingIterator<T>> mOpened = new ArrayList<>();

            private SkippingIterator<T> mCurrent = null;

            private boolean advance() {
                if (!theIterators.hasNext()) {
                    return false;
                }
                mCurrent = theIterators.next();
                if (!mOpened.contains(mCurrent)) {
                    mOpened.add(mCurrent);
                }
                mCurrent.reset();
                return true;
            }

            @Override
            protected T computeNext() {
                while (mCurrent == null || !mCurrent.hasNext()) {
                    if (!advance()) {
                        return endOfData();
                    }
                }
                return mCurrent.next();
            }

            @Override
            protected T computeSkipTo(final T theElement) {
                while (mCurrent == null || !mCurrent.skipTo(theElement)) {
                    if (!advance()) {
                        return null;
                    }
                }
                return mCurrent.next();
            }

            @Override
            protected void performReset() {
                theIterators.reset();
                mCurrent = null;
            }

            @Override
            public long estimatedSize() {
                return theEstimatedSize;
            }

            @Override
            public void close() {
                super.close();
                final List<AutoCloseable> aCloseables = new ArrayList<>(mOpened);
                if (theIterators instanceof AutoCloseable) {
                    aCloseables.add((AutoCloseable) theIterators);
                }
                AutoCloser.close(aCloseables);
            }
        };
    }

    /**
     * Returns the sorted union of the sorted iterators; elements equal by the comparator are returned once.
     */
    @SafeVarargs
    public static <T> PeekingSkippingIterator<T> union(final Comparator<T> theComparator, final SkippingIterator<T>... theIterators) {
        return new UnionIterator<>(theComparator, Arrays.asList(theIterators), true);
    }

    public static <T> PeekingSkippingIterator<T> union(final Comparator<T> theComparator, final List<? extends SkippingIterator<T>> theIterators) {
        return new UnionIterator<>(theComparator, theIterators, true);
    }

    /**
     * Returns the sorted union of the sorted iterators, keeping the elements equal by the comparator.
     */
    @SafeVarargs
    public static <T> PeekingSkippingIterator<T> unionAll(final Comparator<T> theComparator, final SkippingIterator<T>... theIterators) {
        return new UnionIterator<>(theComparator, Arrays.asList(theIterators), false);
    }

    /**
     * The union holds the last element read from each iterator and reads the next one only when that element was
     * returned and the union moves on: readers may reuse one object for the elements they return (flyweights), so an
     * element stays valid only until its own iterator moves.
     */
    private static final class UnionIterator<T> extends AbstractSkippingIterator<T> {
        private final List<Head<T>> mHeads = new ArrayList<>();

        private final PriorityQueue<Head<T>> mQueue;

        private final boolean mDistinct;

        private boolean mInitialized = false;

        /**
         * The iterator whose element was returned last; it moves on at the next call.
         */
        private Head<T> mReturned = null;

        UnionIterator(final Comparator<T> theComparator, final List<? extends SkippingIterator<T>> theIterators, final boolean theDistinct) {
            super(theComparator);
            for (SkippingIterator<T> aIterator : theIterators) {
                mHeads.add(new Head<>(aIterator));
            }
            mQueue = new PriorityQueue<>(Math.max(1, mHeads.size()), (theFirst, theSecond) -> theComparator.compare(theFirst.mElement, theSecond.mElement));
            mDistinct = theDistinct;
        }

        private void advance(final Head<T> theHead) {
            if (theHead.mIterator.hasNext()) {
                theHead.mElement = theHead.mIterator.next();
                mQueue.add(theHead);
            }
            else {
                theHead.mElement = null;
            }
        }

        private T poll() {
            if (mReturned != null) {
                advance(mReturned);
                mReturned = null;
            }
            final Head<T> aHead = mQueue.poll();
            if (aHead == null) {
                return endOfData();
            }
            if (mDistinct) {
                // the same element of the other iterators is passed over (each iterator is sorted without duplicates)
                while (!mQueue.isEmpty() && mComparator.compare(mQueue.peek().mElement, aHead.mElement) == 0) {
                    advance(mQueue.poll());
                }
            }
            mReturned = aHead;
            return aHead.mElement;
        }

        @Override
        protected T computeNext() {
            if (!mInitialized) {
                for (Head<T> aHead : mHeads) {
                    advance(aHead);
                }
                mInitialized = true;
            }
            return poll();
        }

        @Override
        protected T computeSkipTo(final T theElement) {
            if (!mInitialized) {
                mInitialized = true;
                mReturned = null;
                for (Head<T> aHead : mHeads) {
                    skip(aHead, theElement);
                }
            }
            else {
                mQueue.clear();
                for (Head<T> aHead : mHeads) {
                    if (aHead == mReturned || aHead.mElement == null || mComparator.compare(aHead.mElement, theElement) < 0) {
                        if (aHead == mReturned || aHead.mElement != null) {
                            skip(aHead, theElement);
                        }
                    }
                    else {
                        // its element, not yet returned, is already at or past the target
                        mQueue.add(aHead);
                    }
                }
                mReturned = null;
            }
            return poll();
        }

        private void skip(final Head<T> theHead, final T theElement) {
            if (theHead.mIterator.skipTo(theElement)) {
                theHead.mElement = theHead.mIterator.next();
                mQueue.add(theHead);
            }
            else {
                theHead.mElement = null;
            }
        }

        @Override
        protected void performReset() {
            for (Head<T> aHead : mHeads) {
                aHead.mIterator.reset();
                aHead.mElement = null;
            }
            mQueue.clear();
            mInitialized = false;
            mReturned = null;
        }

        @Override
        public long estimatedSize() {
            long aSize = 0;
            for (Head<T> aHead : mHeads) {
                final long aEstimate = aHead.mIterator.estimatedSize();
                if (aEstimate < 0) {
                    return -1;
                }
                aSize += aEstimate;
            }
            return aSize;
        }

        @Override
        public void close() {
            super.close();
            final List<SkippingIterator<T>> aIterators = new ArrayList<>();
            for (Head<T> aHead : mHeads) {
                aIterators.add(aHead.mIterator);
            }
            AutoCloser.close(aIterators);
        }

        private static final class Head<T> {
            private final SkippingIterator<T> mIterator;

            private T mElement;

            private Head(final SkippingIterator<T> theIterator) {
                mIterator = theIterator;
            }
        }
    }

    /**
     * Returns a predicate telling whether the sorted iterator has an element equal (by the given test) to the tested
     * one, skipping forward; the tested elements must come in increasing order.
     */
    public static <T> Predicate<T> sortedContains(final SkippingIterator<T> theIterator, final BiPredicate<? super T, ? super T> theEquals) {
        final PeekingSkippingIterator<T> aIterator = peekingIterator(theIterator);
        return theElement -> aIterator.skipTo(theElement) && theEquals.test(aIterator.peek(), theElement);
    }
}
