/*
 * Append-only list with long indexes, stored in fixed arrays of 65,536 slots. An index splits into
 * a chunk number (its high bits) and an offset (its low 16 bits). Elements can be appended, read
 * and replaced, but never removed.
 */
package com.selrobex.common.collect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A list indexed by longs, kept in chunks so that it can hold more than {@link Integer#MAX_VALUE} elements.
 */
public final class BigArrayList<T> implements Iterable<T> {

    private static final int CHUNK_BITS = 16;

    private static final int CHUNK_SIZE = 1 << CHUNK_BITS;

    private final List<Object[]> mChunks = new ArrayList<>();

    private long mSize = 0;

    public long size() {
        return mSize;
    }

    public void add(final T theElement) {
        // A new chunk is added only when the next index falls past the last chunk, e.g. at size
        // 65536 the chunk number is 1 while only chunk 0 exists.
        if ((mSize >>> CHUNK_BITS) >= mChunks.size()) {
            mChunks.add(new Object[CHUNK_SIZE]);
        }
        // E.g. index 70000 is chunk 1 (70000 >>> 16) at offset 4464 (70000 & 65535).
        mChunks.get((int) (mSize >>> CHUNK_BITS))[(int) (mSize & (CHUNK_SIZE - 1))] = theElement;
        mSize++;
    }

    @SuppressWarnings("unchecked")
    public T get(final long theIndex) {
        check(theIndex);
        return (T) mChunks.get((int) (theIndex >>> CHUNK_BITS))[(int) (theIndex & (CHUNK_SIZE - 1))];
    }

    /**
     * Replaces the element at the index.
     *
     * @return the element that was there
     */
    public T set(final long theIndex, final T theElement) {
        // Reading first checks the bounds and also yields the old value to return.
        final T aOld = get(theIndex);
        mChunks.get((int) (theIndex >>> CHUNK_BITS))[(int) (theIndex & (CHUNK_SIZE - 1))] = theElement;
        return aOld;
    }

    private void check(final long theIndex) {
        if (theIndex < 0 || theIndex >= mSize) {
            throw new IndexOutOfBoundsException("Index " + theIndex + " of a list of " + mSize);
        }
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private long mNext = 0;

            @Override
            public boolean hasNext() {
                // The size is read at every call, so elements appended during iteration are
                // returned too.
                return mNext < mSize;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return get(mNext++);
            }
        };
    }
}
