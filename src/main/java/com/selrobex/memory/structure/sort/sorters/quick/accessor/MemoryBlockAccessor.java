/*
 * Reads and swaps the slots of one memory block directly by address, using two reusable scratch
 * arrays for swapping.
 */
package com.selrobex.memory.structure.sort.sorters.quick.accessor;

import com.selrobex.memory.memoryblock.MemoryBlock;

/**
 * Accesses the slots of one memory block.
 */
public final class MemoryBlockAccessor implements SourceAccessor<MemoryBlock> {

    private final int mSlotSize;
    /**
     * Sized once to the slot size and shared by every swap, so one instance serves one sort at a
     * time.
     */
    private final byte[] mFirst;
    private final byte[] mSecond;
    /**
     * Null until setSource is called; every other method needs it set.
     */
    private MemoryBlock mSource;

    public MemoryBlockAccessor(int theSlotSize) {
        mSlotSize = theSlotSize;
        mFirst = new byte[theSlotSize];
        mSecond = new byte[theSlotSize];
    }

    @Override
    public void setSource(MemoryBlock theSource) {
        mSource = theSource;
    }

    @Override
    public long readLong(long theAddress) {
        return mSource.getLong(theAddress);
    }

    @Override
    public int readInt(long theAddress) {
        return mSource.getInt(theAddress);
    }

    @Override
    public void swap(long theAddress1, long theAddress2) {
        // Both slots are copied out before either is written back, so writing the first slot does
        // not lose its old bytes.
        mSource.copyToByteArray(theAddress1, mFirst, 0, mSlotSize);
        mSource.copyToByteArray(theAddress2, mSecond, 0, mSlotSize);
        mSource.copyFromByteArray(mSecond, 0, theAddress1, mSlotSize);
        mSource.copyFromByteArray(mFirst, 0, theAddress2, mSlotSize);
    }
}
