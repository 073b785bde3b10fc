/*
 * Presents the header of one key's segment as a readable tape element, built by encoding four
 * fields into a private byte array. setSlot fills the array and rewinds the reader, and the
 * inherited read logic pulls bytes out through copy. address and getSegmentElementsCount decode
 * fields back from the same array, so they reflect the most recent setSlot.
 */
package com.selrobex.memory.structure.impl.hashtable.source;

import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.BaseTapeElementInput;

/**
 * The header of a key's segment as an element: its element address (long), hash code (int),
 * partition hash code (int) and value count (long), in the given byte order.
 */
public final class HashTableSlotByteReader extends BaseTapeElementInput implements HashTableTapeElementInput {

    private final boolean mBigEndian;
    private final byte[] mSlot;

    /**
     * theSlotSize must be at least 24 bytes, the total of the four fields; the length starts at
     * the full slot.
     */
    public HashTableSlotByteReader(boolean theBigEndian, int theSlotSize) {
        mBigEndian = theBigEndian;
        mSlot = new byte[theSlotSize];
        mLength = theSlotSize;
    }

    public void setSlot(long theAddress, int theHashCode, int thePartitionHashCode, long theRecordsCount) {
        // Layout: address at byte 0, hash code at 8, partition hash code at 12, value count at 16,
        // all in the chosen byte order.
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mSlot, 0, theAddress, mBigEndian);
        ByteOrderUtil.writeInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mSlot, Long.BYTES, theHashCode, mBigEndian);
        ByteOrderUtil.writeInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mSlot, Long.BYTES + Integer.BYTES, thePartitionHashCode, mBigEndian);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mSlot, 2L * Long.BYTES, theRecordsCount, mBigEndian);
        // Resetting length and position lets the same reader present each new header from its
        // start.
        mLength = mSlot.length;
        mPosition = 0;
    }

    @Override
    protected void copy(long thePosition, byte[] theData, int theOffset, int theLength) {
        // The cast to int holds because the whole slot is a byte array.
        System.arraycopy(mSlot, (int) thePosition, theData, theOffset, theLength);
    }

    @Override
    public long address() {
        // Reads back the field that setSlot wrote at offset 0, in the same byte order; the two
        // hash codes have no getter here.
        return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mSlot, 0, mBigEndian);
    }

    @Override
    public long getSegmentElementsCount() {
        return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mSlot, 2L * Long.BYTES, mBigEndian);
    }

    @Override
    public <T extends TapeElementInput> T cloneInput(TapeElementInputFactory<T> theTapeElementInputFactory) {
        // The copy gets its own array, so later setSlot calls on this reader leave it unchanged;
        // the read position is not carried over.
        final HashTableSlotByteReader aCopy = new HashTableSlotByteReader(mBigEndian, mSlot.length);
        System.arraycopy(mSlot, 0, aCopy.mSlot, 0, mSlot.length);
        return theTapeElementInputFactory.createByteReaderInput(aCopy);
    }
}
