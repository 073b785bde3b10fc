/*
 * Reads and swaps slots through the single position of a chain's byte reader/writer, so each
 * operation first moves that shared position to its own address.
 */
package com.selrobex.memory.structure.sort.sorters.quick.accessor;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;

/**
 * Accesses the slots of a block chain through its byte reader/writer; slots may straddle blocks.
 */
public final class ByteAccessorSourceAccessor implements SourceAccessor<MemoryBlockChainByteReaderWriter> {

    private final int mSlotSize;
    /**
     * Scratch copies for swap, reused by every call, so one instance serves one sort at a time.
     */
    private final byte[] mFirst;
    private final byte[] mSecond;
    private MemoryBlockChainByteReaderWriter mSource;

    public ByteAccessorSourceAccessor(int theSlotSize) {
        mSlotSize = theSlotSize;
        mFirst = new byte[theSlotSize];
        mSecond = new byte[theSlotSize];
    }

    @Override
    public void setSource(MemoryBlockChainByteReaderWriter theSource) {
        mSource = theSource;
    }

    @Override
    public long readLong(long theAddress) {
        mSource.setPosition(theAddress);
        return mSource.readLong();
    }

    @Override
    public int readInt(long theAddress) {
        mSource.setPosition(theAddress);
        return mSource.readInt();
    }

    @Override
    public void swap(long theAddress1, long theAddress2) {
        // Both slots are read before either is written, because writing first would overwrite the
        // slot that is still to be copied.
        read(theAddress1, mFirst);
        read(theAddress2, mSecond);
        mSource.setPosition(theAddress1);
        mSource.write(mSecond, 0, mSlotSize);
        mSource.setPosition(theAddress2);
        mSource.write(mFirst, 0, mSlotSize);
    }

    private void read(long theAddress, byte[] theSlot) {
        mSource.setPosition(theAddress);
        // A short read means the slot runs past the end of the source; the check fails the swap
        // before anything is written.
        if (mSource.read(theSlot, 0, mSlotSize) != mSlotSize) {
            throw new IllegalStateException("Slot at " + theAddress + " is outside the source");
        }
    }
}
