package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.disk.btree.KeysInfo;

import java.util.Iterator;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Array data storage for keys and metadata.
 */
public class ArrayKeysInfo<K> implements KeysInfo<K> {

    /**
     * Array with start keys of each page.
     */
    private final K[] mKeys;

    /**
     * Array of page for a specific key.
     */
    private final long[] mPages;

    /**
     * The actual used size of the key and page arrays. The arrays may be larger
     * than they need to be; this tracks what part of them is filled.
     */
    private final int mArraySize;

    private final long mObjectCount;

    private final long mByteCount;

    public ArrayKeysInfo() {
        // Empty metadata: no keys, no pages, and zero object and byte counts. createEmpty uses
        // this.
        this(ArrayUtil.<K>newArray(0), ArrayUtils.EMPTY_LONG_ARRAY, 0, 0);
    }

    public ArrayKeysInfo(K[] theKeys, long[] thePages, long theObjectCount, long theByteCount) {
        // Assumes every slot of theKeys is filled. thePages must hold at least as many entries.
        this(theKeys, thePages, theKeys.length, theObjectCount, theByteCount);
    }

    /**
     * Construct a new key data object.
     *
     * @param theKeys        the array of keys.
     * @param thePages       the array of pages.
     * @param theArraySize   the number of filled elements in both the key array and the page array.
     * @param theObjectCount the number of objects.
     * @param theByteCount   the number of bytes.
     */
    public ArrayKeysInfo(K[] theKeys, long[] thePages, int theArraySize, long theObjectCount, long theByteCount) {
        mKeys = theKeys;
        mPages = thePages;
        mArraySize = theArraySize;
        mObjectCount = theObjectCount;
        mByteCount = theByteCount;
    }

    /**
     * Returns the backing array itself, including any unused tail. Only the first getArraySize()
     * entries are valid.
     */
    public K[] getKeysArray() {
        return mKeys;
    }

    public long[] getPagesArray() {
        return mPages;
    }

    public int getArraySize() {
        return mArraySize;
    }

    @Override
    public Iterator<K> getKeys() {
        // Iteration stops at mArraySize, so unused tail slots are never returned.
        return ArrayUtil.iterator(mKeys, 0, mArraySize);
    }

    @Override
    public LongIterator getPages() {
        return LongIterators.forArray(mPages, 0, mArraySize);
    }

    @Override
    public long getObjectCount() {
        return mObjectCount;
    }

    @Override
    public long getByteCount() {
        return mByteCount;
    }
}
