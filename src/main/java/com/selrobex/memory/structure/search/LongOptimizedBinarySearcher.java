/*
 * Binary-searches a sorted index whose slots each carry a long, comparing the sought value with
 * the long stored in each slot. init takes the byte reader from the index. Each comparison during
 * a search moves that reader and reads one long, so a search costs about log2 of the range in
 * reads. The reader is held from init until dispose, and search needs init to have run first.
 */
package com.selrobex.memory.structure.search;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.search.multiple.LongSortedArrayBinarySearcher;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Searches a long-optimized index: 16-byte slots with the value at offset 8.
 */
public class LongOptimizedBinarySearcher implements LongSortedArrayBinarySearcher {

    protected final SortOrder mDirection;
    protected final LongComparator mComparator;
    private ByteReader mSource;

    public LongOptimizedBinarySearcher(SortOrder theDirection, LongComparator theComparator) {
        mDirection = theDirection;
        mComparator = Utilities.getComparator(theComparator);
    }

    @Override
    public void init(BinaryIndex theBinaryIndex) {
        mSource = theBinaryIndex.getSource();
    }

    private long valueOf(long theSlot) {
        try {
            // Seeks to the slot's start, which Utilities.multiplyLongPowerOfTwoAsLong derives from
            // the slot index, then adds Long.BYTES to skip the slot's first 8 bytes.
            mSource.setPosition(Utilities.multiplyLongPowerOfTwoAsLong(theSlot, 4) + Long.BYTES);
            return mSource.readLong();
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public long search(long theFromSlot, long theValue, long theSlotsCount, boolean theExactMatch) {
        // theSlotsCount is passed as the exclusive end slot, not as a count after theFromSlot.
        // Strict is false, so the first slot not before theValue is found.
        return SearchUtils.binarySearch(theFromSlot, theSlotsCount, theExactMatch, false, mDirection,
                                        theSlot -> mComparator.compare(theValue, valueOf(theSlot)));
    }

    @Override
    public void dispose() {
        // A search after this needs a new init, because valueOf would otherwise use a null reader.
        mSource = null;
    }
}
