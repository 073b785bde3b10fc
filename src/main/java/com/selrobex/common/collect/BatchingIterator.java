package com.selrobex.common.collect;

import java.util.Iterator;
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableInt;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.AbstractIterator;

/**
 * Batches iteration via a predicate. Can be used to batch an iterator either by size by using {@link #sized(Iterator, int)}
 * or custom logic.
 *
 */
public class BatchingIterator<T> extends AbstractIterator<Iterator<T>> {

    private final Iterator<T> mSource;
    private final Predicate<T> mBatchPredicate;
    private boolean mActiveIterator;

    private T mNext;

    /**
     * Constructor
     * @param sourceIterator    the iterator whose elements are batched
     * @param theBatchPredicate the predicate checked to evaluate if an element should be part of the current batch
     */
    public BatchingIterator(Iterator<T> sourceIterator, Predicate<T> theBatchPredicate) {
        mSource = sourceIterator;
        mBatchPredicate = theBatchPredicate;
    }

    @Override
    protected Iterator<T> computeNext() {
        Preconditions.checkState(!mActiveIterator, "Cannot start a new batch until previous batch is exhausted");

        if (mNext == null && !mSource.hasNext()) {
            return endOfData();
        }

        mActiveIterator = true;
        return new AbstractIterator<T>() {
            @Override
            protected T computeNext() {
                T next;
                if (mNext != null) {
                    next = mNext;
                    mNext = null;
                }
                else {
                    if (!mSource.hasNext()) {
                        mActiveIterator = false;
                        return endOfData();
                    }
                    next = mSource.next();
                }

                // an element rejected by the predicate is kept to start the next batch
                if (!mBatchPredicate.test(next)) {
                    mNext = next;
                    mActiveIterator = false;
                    return endOfData();
                }

                return next;
            }
        };
    }

    /**
     * Batch a source by batch size
     *
     * @param source    the source iterator
     * @param size      the number of elements to batch
     * @return          an iterator over the batches of size <b>size</b>
     */
    public static <T> Iterator<Iterator<T>> sized(Iterator<T> source, int size) {
        final MutableInt currBatchCount = new MutableInt(0);
        return new BatchingIterator<>(source, e -> {
            if (currBatchCount.incrementAndGet() > size) {
                currBatchCount.setValue(0);
                return false;
            }
            return true;
        });
    }
}
