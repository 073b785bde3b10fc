package com.selrobex.common.collect;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * A priority queue (a binary heap, least element first) whose least element may change in place: after changing it,
 * {@link #update()} moves it to its new place.
 */
public final class UpdatablePriorityQueue<T> {

    private final Comparator<? super T> mComparator;

    private Object[] mHeap;

    private int mSize = 0;

    public UpdatablePriorityQueue(final Comparator<? super T> theComparator) {
        this(16, theComparator);
    }

    public UpdatablePriorityQueue(final int theExpectedSize, final Comparator<? super T> theComparator) {
        mComparator = theComparator;
        mHeap = new Object[Math.max(1, theExpectedSize)];
    }

    public UpdatablePriorityQueue(final Collection<? extends T> theElements, final Comparator<? super T> theComparator) {
        this(theElements.size(), theComparator);
        for (T aElem : theElements) {
            add(aElem);
        }
    }

    public int size() {
        return mSize;
    }

    public boolean isEmpty() {
        return mSize == 0;
    }

    public void clear() {
        Arrays.fill(mHeap, 0, mSize, null);
        mSize = 0;
    }

    public void add(final T theElement) {
        if (mSize == mHeap.length) {
            mHeap = Arrays.copyOf(mHeap, mHeap.length * 2);
        }
        mHeap[mSize] = theElement;
        siftUp(mSize++);
    }

    /**
     * Returns the least element.
     *
     * @throws NoSuchElementException if the queue is empty
     */
    @SuppressWarnings("unchecked")
    public T peek() {
        if (mSize == 0) {
            throw new NoSuchElementException();
        }
        return (T) mHeap[0];
    }

    /**
     * Removes and returns the least element.
     *
     * @throws NoSuchElementException if the queue is empty
     */
    public T remove() {
        final T aResult = peek();
        mHeap[0] = mHeap[--mSize];
        mHeap[mSize] = null;
        if (mSize > 0) {
            siftDown(0);
        }
        return aResult;
    }

    /**
     * Restores the order after the least element was changed.
     */
    public void update() {
        if (mSize > 1) {
            siftDown(0);
        }
    }

    @SuppressWarnings("unchecked")
    private int compare(final int theFirst, final int theSecond) {
        return mComparator.compare((T) mHeap[theFirst], (T) mHeap[theSecond]);
    }

    private void swap(final int theFirst, final int theSecond) {
        final Object aTmp = mHeap[theFirst];
        mHeap[theFirst] = mHeap[theSecond];
        mHeap[theSecond] = aTmp;
    }

    private void siftUp(int thePos) {
        while (thePos > 0) {
            final int aParent = (thePos - 1) >>> 1;
            if (compare(thePos, aParent) >= 0) {
                return;
            }
            swap(thePos, aParent);
            thePos = aParent;
        }
    }

    private void siftDown(int thePos) {
        while (true) {
            final int aLeft = 2 * thePos + 1;
            if (aLeft >= mSize) {
                return;
            }
            final int aRight = aLeft + 1;
            final int aChild = aRight < mSize && compare(aRight, aLeft) < 0 ? aRight : aLeft;
            if (compare(aChild, thePos) >= 0) {
                return;
            }
            swap(thePos, aChild);
            thePos = aChild;
        }
    }
}
