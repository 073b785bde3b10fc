/*
 * Holds the shared search for elements of one to four longs. A subclass fills a key array and
 * calls search, which runs SearchUtils.binarySearch with a comparison that reads the needed longs
 * of a slot from mSource. mSource comes from the BinaryIndex in init. It is protected because the
 * disk subclasses replace it with their own file reader.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.search.SearchUtils;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Searches the index of a sorted array whose elements are a fixed number of longs, one after the
 * other: element i starts at byte i * (longs count * 8). Elements are compared by their longs in
 * the field order, then in the direction.
 */
abstract class BaseMultipleLongBinarySearcher {

    protected final SortOrder mDirection;
    /**
     * Indexes of the element's longs in comparison order. theValues is indexed by the same field
     * numbers, so key position 0 always matches the element's first long.
     */
    private final int[] mFieldOrder;
    private final int mElementSize;
    protected ByteReader mSource;

    protected BaseMultipleLongBinarySearcher(SortOrder theDirection, int theLongsCount, int[] theFieldOrder) {
        mDirection = theDirection == null ? SortOrder.ASC : theDirection;
        mFieldOrder = theFieldOrder;
        mElementSize = theLongsCount * Long.BYTES;
    }

    public void init(BinaryIndex theBinaryIndex) {
        mSource = theBinaryIndex.getSource();
    }

    private long valueOf(long theSlot, int theField) {
        try {
            // Byte offset of one long. With three longs per element (24 bytes), slot 2 field 1
            // sits at 2 * 24 + 8 = 56.
            mSource.setPosition(theSlot * mElementSize + (long) theField * Long.BYTES);
            return mSource.readLong();
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    private int compare(long[] theValues, long theSlot) {
        // The comparison is lexicographic: the first field that differs decides, using signed
        // Long.compare. DESC later negates the whole result, so every field runs in the same
        // direction.
        for (int aField : mFieldOrder) {
            final int aResult = Long.compare(theValues[aField], valueOf(theSlot, aField));
            if (aResult != 0) {
                return aResult;
            }
        }
        return 0;
    }

    /**
     * @return the first slot from theFromSlot on whose element does not come before theValues, as
     * {@link SearchUtils#binarySearch} returns it
     */
    protected long search(long theFromSlot, long[] theValues, long theSlotsCount, boolean theExactMatch) {
        return SearchUtils.binarySearch(theFromSlot, theSlotsCount, theExactMatch, false, mDirection,
                                        theSlot -> compare(theValues, theSlot));
    }

    public void dispose() {
        mSource = null;
    }
}
