/*
 * Merges a peekable iterator, already sorted by the comparator, with a priority queue of elements
 * added during iteration. Each peek or next asks fromQueue which of the two heads comes first.
 * Removal is not supported.
 */
package com.selrobex.common.collect;

import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import shadow.com.google.common.google.common.collect.PeekingIterator;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

/**
 * A sorted iterator to which elements can be {@link #add(Object) added} while iterating: the elements of the
 * underlying sorted iterator and the added ones are returned merged in order.
 */
public final class QueuedSortedIterator<T> extends UnmodifiableIterator<T> implements PeekingIterator<T> {

    private final PeekingIterator<T> mIterator;

    private final Comparator<T> mComparator;

    private final PriorityQueue<T> mQueue;

    public QueuedSortedIterator(final PeekingIterator<T> theIterator, final Comparator<T> theComparator) {
        mIterator = theIterator;
        mComparator = theComparator;
        mQueue = new PriorityQueue<>(theComparator);
    }

    /**
     * Adds an element to be returned in its place in the order.
     */
    public void add(final T theElement) {
        // An added element that sorts before the last one returned comes out next, so the output
        // stays sorted only while additions are not smaller than what was already returned.
        mQueue.add(theElement);
    }

    @Override
    public boolean hasNext() {
        return !mQueue.isEmpty() || mIterator.hasNext();
    }

    private boolean fromQueue() {
        // The queue wins when the iterator is exhausted or its head is not greater. Ties go to the
        // queue, e.g. source 1,3,5 with 3 added yields 1, the added 3, the source's 3, then 5.
        return !mQueue.isEmpty() && (!mIterator.hasNext() || mComparator.compare(mQueue.peek(), mIterator.peek()) <= 0);
    }

    @Override
    public T peek() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return fromQueue() ? mQueue.peek() : mIterator.peek();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return fromQueue() ? mQueue.poll() : mIterator.next();
    }
}
