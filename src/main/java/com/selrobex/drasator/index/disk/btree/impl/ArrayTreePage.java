package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.Page;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.TreePageManager;

import java.io.IOException;
import java.util.List;

/**
 * <p>
 * TreePage implementation using a SortedArray as data storage and for search.
 * </p>
 */
public class ArrayTreePage<T> extends AbstractTreePage<T> {

    /**
     * Unpacked, uncompressed data.
     */
    protected SortedArray<T> mData;

    /**
     * Create a new page or load an existing one from the given page.
     *
     * @param thePageManager the associated tree
     * @param thePage        the page containing the data.
     * @param theNew         true iff this is a new page.
     *
     * @throws IOException if the page cannot be read
     */
    private ArrayTreePage(TreePageManager<T> thePageManager, Page thePage, boolean theNew) throws IOException {
        super(thePageManager, thePage);
        if (theNew) {
            // A new page starts with room for 10 elements and size 0. Nothing is read from the
            // page, so the byte count stays -1.
            mData = SortedArray.build(ArrayUtil.<T>newArray(10), 0, comparator());
        }
        else {
            ByteReader aReader = thePage.read();
            // Decompresses the page's stored elements into a sorted array that uses the page
            // manager's comparator.
            mData = SortedArray.build(compressor().decompress(aReader), comparator());

            // The reader's position after decompression is the number of compressed bytes the data
            // occupies in the page.
            mByteCount = (int)aReader.getPosition();
        }
    }

    /**
     * Copy constructor.
     */
    private ArrayTreePage(ArrayTreePage<T> theOther) {
        super(theOther);
        // The copy gets its own element array, so changes to it leave theOther unchanged. The
        // underlying Page is still shared.
        mData = theOther.mData.copy();
    }

    @Override
    public long size() {
        // Counts the filled elements, not the array's capacity.
        return mData.size();
    }

    @Override
    public T getFirst() {
        return mData.first();
    }

    @Override
    public T getLast() {
        return mData.last();
    }

    @Override
    public boolean isEmpty() {
        return mData.size() == 0;
    }

    @Override
    public boolean contains(T theElement) {
        return mData.contains(theElement);
    }

    @Override
    public PeekingSkippingIterator<T> iterator() {
        return mData.iterator();
    }

    @Override
    public SkippingIterator<T> iterator(T theElement) {
        return mData.iterator(theElement);
    }

    @Override
    public SkippingIterator<T> iterator(T theStart, T theEnd) {
        return mData.iterator(theStart, theEnd);
    }

    @Override
    public List<SkippingIterator<T>> iterators(int theCount) {
        return mData.iterators(theCount);
    }

    @Override
    public T get(T theElement) {
        return mData.get(theElement);
    }

    @Override
    public String toString() {
        return "ArrayTreePage(" + getID() + ")";
    }

    public static class Factory implements TreePage.Factory {
        @Override
        public <T> TreePage<T> create(TreePageManager<T> thePageManager, Page thePage, boolean theNew) throws IOException {
            return new ArrayTreePage<T>(thePageManager, thePage, theNew);
        }
    }
}
