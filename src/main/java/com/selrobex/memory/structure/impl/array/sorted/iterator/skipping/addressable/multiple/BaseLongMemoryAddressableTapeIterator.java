package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;

/**
 * Reads the longs of the elements held in memory by a tape area, from an address on.
 */
abstract class BaseLongMemoryAddressableTapeIterator implements LongAddressableTapeIterator {

    private final MemoryBlocksDataArea mTapeArea;
    private final int mElementSize;
    private long mAddress;

    protected BaseLongMemoryAddressableTapeIterator(MemoryBlocksDataArea theTapeArea, int theLongsCount) {
        mTapeArea = theTapeArea;
        mElementSize = theLongsCount * Long.BYTES;
    }

    @Override
    public void gotoAddress(long theAddress) {
        mAddress = theAddress;
    }

    @Override
    public boolean hasNext() {
        return !mTapeArea.isEmpty() && mAddress < mTapeArea.get().getMemoryElementsCount() * mElementSize;
    }

    @Override
    public long nextLong() {
        final long aValue = mTapeArea.readLong(mAddress);
        mAddress += Long.BYTES;
        return aValue;
    }

    @Override
    public void reset() {
        mAddress = 0;
    }

    @Override
    public void dispose() {
        reset();
    }

    @Override
    public void close() {
    }
}
