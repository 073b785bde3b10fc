package com.selrobex.common.collect;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.primitives.AbstractLongIterator;
import com.selrobex.common.primitives.AbstractSkippingLongIterator;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.primitives.ResettableLongIterator;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;
import java.util.function.ToLongFunction;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>
 * Utilities for dealing with long iterators
 * </p>
 *
 */
public class LongIterators {
    /**
     * The constant empty instance.
     */
    private static final SkippingLongIterator EMPTY = new SkippingLongIterator() {
        public long next() {
            throw new NoSuchElementException();
        }

        public boolean hasNext() {
            return false;
        }

        public long peek() {
            throw new NoSuchElementException();
        }

        // The empty instance is shared and holds no state, so reset has nothing to do.
        public void reset() {

        }

        public boolean skipTo(final long theValue) {
            return false;
        }
    };


    /**
     * next() moves to the second iterator only after hasNext() has seen the first one exhausted,
     * so hasNext() must be called before each next().
     */
    public static LongIterator concat(final LongIterator theFirst, final LongIterator theSecond) {
        return new LongIterator() {
            boolean mFirstDone = false;

            public boolean hasNext() {
                if (mFirstDone) {
                    return theSecond.hasNext();
                }
                else if (theFirst.hasNext()) {
                    return true;
                }
                else {
                    mFirstDone = true;
                    return theSecond.hasNext();
                }
            }

            public long next() {
                return mFirstDone ? theSecond.next() : theFirst.next();
            }
        };
    }

    /**
     * Return an empty iterator, i.e. an iterator which is not capable of iterating over anything
     *
     * @return the empty iterator, never <code>null</code>
     */
    public static SkippingLongIterator emptyIterator() {
        return EMPTY;
    }

    /**
     * Return the {@link com.selrobex.common.primitives.ResettableLongIterator} for {@code theValue}
     *
     * @param theValue any value
     * @return an iterator over {@code theValue}
     */
    public static ResettableLongIterator singleton(final long theValue) {
        return new SingletonLongIterator(theValue);
    }


    /**
     * Return a skipping iterator over the array
     * @param theArray the array to iterate over
     * @return the iterator over the array
     */
    public static SkippingLongIterator forArray(long[] theArray, int theStart, int theEnd) {
        // Ranges shorter than 100 elements skip with a linear scan, and longer ones use binary
        // search. Both expect the range to be in ascending order.
        return theEnd - theStart < 100 ? new LinearSearchArrayLongIterator(theArray, theStart, theEnd)
                : new BinarySearchArrayLongIterator(theArray, theStart, theEnd);
    }

    /**
     * Return a skipping iterator over the given array
     *
     * @param theArray the array
     * @return the skipping iterator over the array
     */
    public static SkippingLongIterator forArray(final long... theArray) {
        return forArray(theArray, 0, theArray.length);
    }

    /**
     * Both ends are inclusive: forRange(3, 5) yields 3, 4, 5.
     */
    public static SkippingLongIterator forRange(final long theInitialValue, final long theFinalValue) {
        return new SkippingLongIterator() {
            private long mNext = theInitialValue;

            public boolean hasNext() {
                return mNext <= theFinalValue;
            }

            public long next() {
                return mNext++;
            }

            public long peek() {
                return mNext;
            }

            public void reset() {
                mNext = theInitialValue;
            }

            public boolean skipTo(final long theElement) {
                // Positions past the target: from 3, skipTo(7) makes next() return 8. A target
                // below the current position changes nothing.
                if (theElement >= mNext) {
                    mNext = theElement + 1;
                }

                return hasNext();
            }
        };
    }
    /**
     * Return a skipping iterator for an existing SkippingIterator
     *
     */
    public static <T> SkippingLongIterator forSkippingIterator(final SkippingIterator<T> theIterator, final ToLongFunction<T> theObjectToLong,
                                                               final LongFunction<T> theLongToObject) {
        return new AbstractSkippingLongIterator() {
            @Override
            public long computeSkipTo(final long theValue) {
                // The target value is converted back into an object so the wrapped iterator can
                // skip to it. The element it lands on is consumed and returned as the skip result.
                T aTarget = theLongToObject.apply(theValue);
                return !theIterator.skipTo(aTarget) ? endOfData()
                       : theObjectToLong.applyAsLong(theIterator.next());
            }

            @Override
            protected long computeNext() {
                if (theIterator.hasNext()) {
                    T aObj = theIterator.next();
                        return theObjectToLong.applyAsLong(aObj);
                }

                return endOfData();
            }

            @Override
            protected void performReset() {
                theIterator.reset();
            }

            public void close() {
                theIterator.close();
            }
        };
    }

    public static <T> CloseableIterator<T> toIterator(final CloseableLongIterator theIter, final LongFunction<T> theFunc) {
        return new CloseableIterator.AbstractCloseableIterator<T>() {
            @Override
            protected T computeNext() {
                if (theIter.hasNext()) {
                    long aNext = theIter.next();
                    return theFunc.apply(aNext);
                }

                return endOfData();
            }

            // Closing this iterator closes the source long iterator.
            public void close() throws RuntimeException {
                theIter.close();
            }
        };
    }

    public static <T> CloseableLongIterator fromIterator(final CloseableIterator<T> theIter, final ToLongFunction<T> theFunc) {
        return new AbstractLongIterator() {

            @Override
            protected long computeNext() {
                if (theIter.hasNext()) {
                    T aNext = theIter.next();
                    return theFunc.applyAsLong(aNext);
                }

                return endOfData();
            }

            @Override
            protected void performReset() {
                // Reset always throws for iterators built here.
                throw new UnsupportedOperationException();
            }

            public void close() {
                // Closing this iterator closes the source iterator.
                theIter.close();
            }
        };
    }

    /**
     * Consumes the iterator, which is exhausted afterwards.
     */
    public static long size(LongIterator theIter) {
        long aSize = 0;

        while (theIter.hasNext()) {
            ++aSize;
            theIter.next();
        }

        return aSize;
    }

    public static List<Long> toList(final LongIterator theIter) {
        // Drains the iterator and boxes each value.
        return Lists.newArrayList(new AbstractIterator<Long>() {
            protected Long computeNext() {
                return theIter.hasNext()
                        ? Long.valueOf(theIter.next())
                        : endOfData();
            }
        });
    }

    public static CloseableLongIterator uncloseable(final CloseableLongIterator iterator) {
        return new CloseableLongIterator() {
            // close is ignored so the wrapper can be handed to code that closes it while the
            // caller keeps ownership of the source.
            public void close() { /* ignored */ }

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public long next() {
                return iterator.next();
            }
        };
    }

    /**
     * A linear array/buffer iterator.
     *
     */
    private abstract static class ArrayLongIterator implements SkippingLongIterator {
        /**
         * The buffer
         */
        protected long[] mData;

        /**
         * The current position in the buffer
         */
        protected int mPos = 0;

        /**
         * The end of the buffer
         */
        protected int mEnd = 0;

        /**
         * Constructs an array iterator.
         *
         * @param theData the array to iterate over
         */
        ArrayLongIterator(long[] theData, int theBegin, int theEnd) {
            mData = theData;
            mPos = theBegin;
            mEnd = theEnd;
        }

        public boolean hasNext() {
            return mPos < mEnd;
        }

        public long next() {
            return mData[mPos++];
        }

        public long peek() {
            return mData[mPos];
        }

        public void reset() {
            mPos = 0;
        }

    }

    private static class BinarySearchArrayLongIterator extends ArrayLongIterator {
        BinarySearchArrayLongIterator(long[] theData, int theBegin, int theEnd) {
            super(theData, theBegin, theEnd);
        }

        @Override
        public boolean skipTo(long theElement) {
            // Searches only the remaining range [mPos, mEnd). Afterwards mPos is the matching
            // index or the insertion point past the target.
            mPos = Arrays.binarySearch(mData, mPos, mEnd, theElement);
            if (mPos < 0) {
                mPos = ArrayUtil.normalizeAfter(mPos);
            }
            return hasNext();
        }
    }

    private static class LinearSearchArrayLongIterator extends ArrayLongIterator {
        public LinearSearchArrayLongIterator(long[] theData, int theBegin, int theEnd) {
            super(theData, theBegin, theEnd);
        }

        @Override
        public boolean skipTo(final long theElement) {
            // Stops at the first element that is at least the target, and never moves backwards.
            while (hasNext() && mData[mPos] < theElement) {
                ++mPos;
            }

            return hasNext();
        }
    }

    private static class SingletonLongIterator implements ResettableLongIterator {
        private final long mValue;
        private boolean mReturned = false;

        SingletonLongIterator(long theValue) {
            mValue = theValue;
        }

        public void reset() {
            // Makes the single value available again.
            mReturned = false;
        }

        public boolean hasNext() {
            return !mReturned;
        }

        public long next() {
            if (mReturned) {
                throw new NoSuchElementException();
            }

            mReturned = true;
            return mValue;
        }
    }

    public static SkippingLongIterator filtered(final SkippingLongIterator base, final LongPredicate predicate) {
        return new AbstractSkippingLongIterator() {
            @Override
            public long computeSkipTo(long target) {
                // After the base skip, values are pulled until the predicate accepts one.
                // Long.MIN_VALUE is returned when the base runs out.
                if (!base.skipTo(target)) return Long.MIN_VALUE;
                else return computeNext();
            }

            protected long computeNext() {
                long next;
                do {
                    if (!base.hasNext()) return Long.MIN_VALUE;
                    next = base.next();
                } while (!predicate.test(next));
                return next;
            }

            protected void performReset() {
                base.reset();
            }
        };
    }
}
