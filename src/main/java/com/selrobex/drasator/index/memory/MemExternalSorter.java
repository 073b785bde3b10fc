package com.selrobex.drasator.index.memory;

import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.collect.ExtendedBufferList;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.SortedArray;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Sort external using the cheap (but still safe!) trick of just sorting in memory using an expandable BufferList.
 */
public class MemExternalSorter<T> implements ExternalSorter<T> {

    private final ExtendedBufferList<T> mBuffer;
    private final Comparator<T> mComp;
    /**
     * Buffer size at the last sort. It starts at 0, so an empty buffer is never sorted and a
     * re-sort happens only after elements are added.
     */
    private int mSortSize;

    public MemExternalSorter(final Comparator<T> theComp) {
        this(theComp, 256);
    }

    public MemExternalSorter(final Comparator<T> theComp, final int theInitialSize) {
        // The buffer grows without limit, so the whole input stays in memory. The default initial
        // capacity is 256.
        mBuffer = BufferLists.sortedUnlimited(theInitialSize);
        mComp = theComp;
    }

    @Override
    public Void value(final T theElement) {
        mBuffer.add(theElement);
        return null;
    }

    @Override
    public void values(final BufferList<T> theElement) throws IndexException {
        mBuffer.addAll(theElement);
    }

    @Override
    public void finish() {
        // don't do it if it's already sorted
        if (mSortSize != mBuffer.size()) {
            mBuffer.sort(mComp);
            mSortSize = mBuffer.size();
        }
    }

    @Override
    public Iterator<T> sort() {
        finish();
        // Duplicates are skipped while iterating and the buffer is left intact; skippableSort
        // removes them in place instead.
        return mBuffer.uniqueIterator();
    }

    @Override
    public SkippingIterator<T> skippableSort() throws IndexException {
        finish();

        // remove duplicates from the sorted buffer
        mBuffer.filterDuplicates();

        //size may have changed, eliminate need to sort again
        mSortSize = mBuffer.size();

        return SortedArray.build(mBuffer.array(), mBuffer.size(), mComp).iterator();
    }

    @Override
    public long size() {
        return mBuffer.size();
    }

    @Override
    public void close() {

    }
}
