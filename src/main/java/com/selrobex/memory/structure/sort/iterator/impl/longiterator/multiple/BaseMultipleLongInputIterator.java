/*
 * Reads the elements of a tape area's memory one per next call, copying that element's longs into
 * a buffer that getLongValue serves. A cursor of elements read is advanced by next and set back to
 * 0 by reset, which leaves the buffer as it is.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

/**
 * The single input of the elements held in memory by a tape area, each a fixed number of longs
 * written one after the other, read in the order they are there.
 */
abstract class BaseMultipleLongInputIterator implements LongMultiInputIterator {

    private final MemoryBlocksDataArea mTapeArea;
    /**
     * Holds the last element read; its length is the number of longs per element.
     */
    private final long[] mValues;
    private long mNextElement;

    protected BaseMultipleLongInputIterator(MemoryBlocksDataArea theTapeArea, int theLongsCount) {
        mTapeArea = theTapeArea;
        mValues = new long[theLongsCount];
    }

    @Override
    public int getInputsCount() {
        return 1;
    }

    @Override
    public boolean next(int theInputId) {
        // The isEmpty test comes first, so get() is only called on a non-empty area; the cursor
        // has passed the last element once it reaches the element count.
        if (mTapeArea.isEmpty() || mNextElement >= mTapeArea.get().getMemoryElementsCount()) {
            return false;
        }
        // Byte address of the element: with 3 longs per element, element 2 starts at 2 * 3 * 8 =
        // 48, and the cursor moves on before the read.
        long aAddress = mNextElement++ * mValues.length * Long.BYTES;
        for (int aIndex = 0; aIndex < mValues.length; aIndex++) {
            mValues[aIndex] = mTapeArea.readLong(aAddress);
            aAddress += Long.BYTES;
        }
        return true;
    }

    @Override
    public long getLongValue(int theInputId, int theLongIndex) {
        return mValues[theLongIndex];
    }

    @Override
    public void reset() {
        mNextElement = 0;
    }

    @Override
    public void dispose() {
        reset();
    }
}
