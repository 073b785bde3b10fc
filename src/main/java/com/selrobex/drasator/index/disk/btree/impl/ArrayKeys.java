/*
 * Keeps a B-tree's page directory in memory as a sorted array of each page's start key beside a
 * parallel array of page IDs, so index i of both describes one page. Lookups binary-search the
 * keys to map a key to the page that should hold it. Iterators walk both arrays together, yielding
 * cursors of key, page and position. persist streams the pairs, with the object and byte counts,
 * back through the KeysIO given at construction. A nested factory loads, wraps or creates empty
 * instances.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.btree.Keys;
import com.selrobex.drasator.index.disk.btree.KeysCursor;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.btree.KeysInfo;
import com.selrobex.drasator.index.disk.btree.KeysIterator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

public final class ArrayKeys<K> extends AbstractKeys<K> {

    private final SortedArray<K> mData;

    /**
     * Parallel to mData, so mPageIDs[i] is the page whose start key is the i-th key; the array may
     * be longer than mData.
     */
    private long[] mPageIDs;

    public ArrayKeys(KeysIO<K> theKeysIO, Comparator<K> theComparator) throws IOException {
        this(theKeysIO, (ArrayKeysInfo<K>) theKeysIO.read(), theComparator);
    }

    public ArrayKeys(KeysIO<K> theKeysIO, ArrayKeysInfo<K> theKeysInfo, Comparator<K> theComparator) {
        super(theKeysIO, theComparator, theKeysInfo.getObjectCount(), theKeysInfo.getByteCount());
        mData = SortedArray.build(theKeysInfo.getKeysArray(), theKeysInfo.getArraySize(), mComparator);
        mPageIDs = theKeysInfo.getPagesArray();
        // More keys than page IDs is only logged; construction continues.
        if (mData.sizeAsInt() > mPageIDs.length) {
            LOGGER.warn("Invalid index metadata: " + mData.sizeAsInt() + " > " + mPageIDs.length);
        }
    }

    protected ArrayKeys(ArrayKeys<K> theKeys) {
        super(theKeys);
        // Arrays.copyOf gives the copy its own page ID array, so later changes to one instance's
        // IDs don't reach the other.
        mPageIDs = Arrays.copyOf(theKeys.mPageIDs, theKeys.mPageIDs.length);
        mData = theKeys.mData.copy();
    }

    @Override
    public Comparator<K> comparator() {
        return mData.comparator();
    }

    @Override
    public void persist() throws IOException {
        // Keys and page IDs come from two iterators over the same entries, so they are written in
        // matching pairs.
        mKeysIO.write(new IteratorKeysInfo<K>(mData.iterator(), pageIterator(), mObjectCount, mByteCount));
    }

    @Override
    public long getPage(K theKey) {
        // Example with start keys 10, 20, 30: key 20 matches index 1 and returns that page, and
        // key 5 yields -1. Key 25 misses, and normalizeBefore maps the result to the preceding
        // entry, index 1, the page starting at 20.
        int pos = mData.search(theKey);
        if (pos >= 0) {
            // exact match, use that page
            return mPageIDs[pos];
        }
        else if (pos == -1) {
            // key too small for any page
            return -1;
        }
        else {
            // key belongs to earlier page
            return mPageIDs[ArrayUtil.normalizeBefore(pos)];
        }
    }

    @Override
    public KeysIterator<K> iteratorFrom(K theKey) {
        // Iteration starts at the position searchBefore returns for theKey and runs to the last
        // entry.
        int aPos = mData.searchBefore(theKey);
        return new Itr(aPos, mData.sizeAsInt());
    }

    @Override
    public KeysIterator<K> iterator() {
        return new Itr(0, mData.sizeAsInt());
    }

    public LongIterator pageIterator() {
        return new LongIterator() {

            // Each page iterator walks its own fresh key iterator, so page IDs come out in key
            // order.
            KeysIterator<K> mIt = ArrayKeys.this.iterator();

            @Override
            public long next() {
                return mIt.next().page;
            }

            @Override
            public boolean hasNext() {
                return mIt.hasNext();
            }
        };
    }

    /**
     * Return the first page in the index.
     *
     * @return the page id.
     */
    @Override
    public long getFirstPage() {
        // An empty directory reports -1, the same no-page value getPage returns.
        return mData.size() <= 0 ? -1 : mPageIDs[0];
    }

    /**
     * Return the last page in the index.
     *
     * @return the page id.
     */
    @Override
    public long getLastPage() {
        return mData.size() <= 0 ? -1 : mPageIDs[mData.sizeAsInt() - 1];
    }

    /**
     * Partition this key storage into subsets.
     *
     * @param theCount               the number of subsets.
     *
     * @return the first key of each subset.
     */
    @Override
    public List<K> partitionKeys(int theCount) {
        // With fewer entries than requested subsets, every key starts its own subset, so the list
        // may be shorter than theCount.
        if (mData.sizeAsInt() < theCount) {
            return Lists.newArrayList(mData.iterator());
        }
        else {
            // The integer block size leaves any remainder in the last subset: 10 entries into 3
            // give block 3 and start keys at indices 0, 3 and 6.
            int aBlockSize = mData.sizeAsInt() / theCount;
            List<K> aResult = Lists.newArrayListWithExpectedSize(theCount);
            for (int i = 0; i < theCount; ++i) {
                int aStart = i * aBlockSize;
                aResult.add(mData.getAt(aStart));
            }
            return aResult;
        }
    }

    @Override
    public long getPageCount() {
        return mData.size();
    }

    @Override
    public KeysIO<K> getIO() {
        return mKeysIO;
    }

    public static class Factory implements Keys.Factory {

        @Override
        public <K> Keys<K> create(KeysIO<K> theKeysIO, Comparator<K> theComparator) throws IOException {
            return new ArrayKeys<K>(theKeysIO, theComparator);
        }

        @Override
        public <K> Keys<K> create(KeysIO<K> theKeysIO, KeysInfo<K> theKeys, Comparator<K> theComparator) {
            return new ArrayKeys<K>(theKeysIO, (ArrayKeysInfo<K>) theKeys, theComparator);
        }

        @Override
        public <K> Keys<K> createEmpty(KeysIO<K> theKeysIO, Comparator<K> theComparator) {
            return new ArrayKeys<K>(theKeysIO, new ArrayKeysInfo<K>(), theComparator);
        }
    }

    private class Itr extends UnmodifiableIterator<KeysCursor<K>> implements KeysIterator<K> {

        private int mEnd;

        private int mPos;

        /**
         * next() refills and returns this same cursor on every call, so callers must read its
         * fields before advancing again.
         */
        private KeysCursor<K> mCursor = new KeysCursor<K>();

        /*
         * Used by peek() to cache and return the next object without advancing
         */
        private KeysCursor<K> mPeeked = new KeysCursor<K>();

        private int mEstimatedSize;

        public Itr(int thePos, int theEnd) {
            mPos = thePos;
            mEnd = theEnd;
            mEstimatedSize = mEnd - mPos + 1;
        }

        @Override
        public boolean hasNext() {
            return mPos < mEnd;
        }

        @Override
        public KeysCursor<K> peek() {
            // Uses a separate cursor so the one returned by the previous next() stays unchanged;
            // mPos does not move.
            mPeeked.key = mData.getAt(mPos);
            mPeeked.page = mPageIDs[mPos];
            mPeeked.index = mPos;
            return mPeeked;
        }

        @Override
        public KeysCursor<K> next() {
            mCursor.key = mData.getAt(mPos);
            mCursor.page = mPageIDs[mPos];
            mCursor.index = mPos;
            mPos++;
            return mCursor;
        }

        @Override
        public boolean skipToPageContaining(K theElement) {
            if (hasNext()) {
                // Only moves forward: if theElement is not past the current key the position
                // stays, otherwise a bounded search from mPos to mEnd picks the new position.
                int aCmp = mComparator.compare(theElement, mData.getAt(mPos));
                if (aCmp > 0) {
                    // jump
                    mPos = mData.searchBefore(theElement, mPos, mEnd);
                }
            }
            // else leave us as-is
            return hasNext();
        }


        @Override
        public long estimatedSize() {
            return mEstimatedSize;
        }
    }
}
