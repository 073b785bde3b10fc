/*
 * Keeps a block's data and its header in two separate heap byte arrays, each wrapped by a
 * MemoryAccessor chosen by whether Unsafe is available. All typed reads and writes and the array
 * copies go straight to the data accessor. Only the bulk fills from a reader or from another block
 * touch the array directly. dispose releases both accessors and drops the data array.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.MemoryAccessor;

import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * A memory block on the Java heap: the data and the header are byte arrays.
 */
final class HeapMemoryBlock extends BaseMemoryBlock {

    private byte[] mData;
    private final MemoryAccessor mAccessor;
    private final MemoryAccessor mHeader;

    HeapMemoryBlock(int theBlockSize) {
        super(theBlockSize);
        // The data array is exactly theBlockSize bytes, and the offsets given to copyFromReader
        // and copyFromMemoryBlock index it directly.
        mData = new byte[theBlockSize];
        mAccessor = accessor(mData);
        // The header has its own array of HEADER_SIZE bytes, so header offsets start at 0 and
        // never overlap the data.
        mHeader = accessor(new byte[HEADER_SIZE]);
    }

    private static MemoryAccessor accessor(byte[] theMemory) {
        // The accessor kind is chosen by UnsafeUtil.UNSAFE_AVAILABLE, so both arrays of a block
        // get the same kind.
        return UnsafeUtil.UNSAFE_AVAILABLE ? new UnsafeByteArrayMemoryAccessor(theMemory) : new ByteArrayMemoryAccessor(theMemory);
    }

    @Override
    public MemoryAccessor getHeader() {
        return mHeader;
    }

    @Override
    public void copyFromReader(ByteReader theReader, int theOffset, int theLength) {
        try {
            int aRead = 0;
            while (aRead < theLength) {
                // A reader may return fewer bytes than asked, so the loop keeps reading into the
                // next free index; a 100-byte request answered with 60 and then 40 ends after two
                // reads.
                final int aCount = theReader.read(mData, theOffset + aRead, theLength - aRead);
                // Zero or a negative count before the full length arrives means the reader ran
                // dry; the bytes already copied stay in the block.
                if (aCount <= 0) {
                    throw new IOException("Unexpected end of data");
                }
                aRead += aCount;
            }
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void copyFromMemoryBlock(MemoryBlock theSource, int theSrcOffset, int theDstOffset, int theLength) {
        if (theSource instanceof HeapMemoryBlock) {
            // Both blocks are heap arrays, so one arraycopy moves the bytes; overlapping ranges
            // within the same block are copied as if through a temporary copy, as System.arraycopy
            // guarantees.
            System.arraycopy(((HeapMemoryBlock) theSource).mData, theSrcOffset, mData, theDstOffset, theLength);
        } else {
            // Any other kind of block writes its bytes into this block's array itself.
            theSource.copyToByteArray(theSrcOffset, mData, theDstOffset, theLength);
        }
    }

    @Override
    public boolean getBoolean(long theAddress) {
        return mAccessor.getBoolean(theAddress);
    }

    @Override
    public void putBoolean(long theAddress, boolean theValue) {
        mAccessor.putBoolean(theAddress, theValue);
    }

    @Override
    public byte getByte(long theAddress) {
        return mAccessor.getByte(theAddress);
    }

    @Override
    public void putByte(long theAddress, byte theValue) {
        mAccessor.putByte(theAddress, theValue);
    }

    @Override
    public char getChar(long theAddress) {
        return mAccessor.getChar(theAddress);
    }

    @Override
    public void putChar(long theAddress, char theValue) {
        mAccessor.putChar(theAddress, theValue);
    }

    @Override
    public short getShort(long theAddress) {
        return mAccessor.getShort(theAddress);
    }

    @Override
    public void putShort(long theAddress, short theValue) {
        mAccessor.putShort(theAddress, theValue);
    }

    @Override
    public int getInt(long theAddress) {
        return mAccessor.getInt(theAddress);
    }

    @Override
    public void putInt(long theAddress, int theValue) {
        mAccessor.putInt(theAddress, theValue);
    }

    @Override
    public float getFloat(long theAddress) {
        return mAccessor.getFloat(theAddress);
    }

    @Override
    public void putFloat(long theAddress, float theValue) {
        mAccessor.putFloat(theAddress, theValue);
    }

    @Override
    public long getLong(long theAddress) {
        return mAccessor.getLong(theAddress);
    }

    @Override
    public void putLong(long theAddress, long theValue) {
        mAccessor.putLong(theAddress, theValue);
    }

    @Override
    public double getDouble(long theAddress) {
        return mAccessor.getDouble(theAddress);
    }

    @Override
    public void putDouble(long theAddress, double theValue) {
        mAccessor.putDouble(theAddress, theValue);
    }

    @Override
    public void copyMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
        mAccessor.copyMemory(theSrcAddress, theDstAddress, theLengthBytes);
    }

    @Override
    public void copyFromByteArray(byte[] theSourceArray, int theSrcOffset, long theDstAddress, int theLength) {
        mAccessor.copyFromByteArray(theSourceArray, theSrcOffset, theDstAddress, theLength);
    }

    @Override
    public void copyFromLongArray(long[] theSourceArray, int theSrcOffset, long theDstAddress, int theLength) {
        mAccessor.copyFromLongArray(theSourceArray, theSrcOffset, theDstAddress, theLength);
    }

    @Override
    public void copyToByteArray(long theSrcAddress, byte[] theDstArray, int theDstOffset, int theLength) {
        mAccessor.copyToByteArray(theSrcAddress, theDstArray, theDstOffset, theLength);
    }

    @Override
    public void copyToLongArray(long[] theDstArray, long theSrcAddress, long theDstOffset, long theLength) {
        mAccessor.copyToLongArray(theDstArray, theSrcAddress, theDstOffset, theLength);
    }

    @Override
    public void copyToCharArray(char[] theDstArray, long theSrcAddress, long theDstOffset, long theLength) {
        mAccessor.copyToCharArray(theDstArray, theSrcAddress, theDstOffset, theLength);
    }

    @Override
    public void copyToNativeMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
        mAccessor.copyToNativeMemory(theSrcAddress, theDstAddress, theLengthBytes);
    }

    @Override
    public void setMemory(long theAddress, long theLengthBytes, byte theValue) {
        mAccessor.setMemory(theAddress, theLengthBytes, theValue);
    }

    @Override
    public void dispose() {
        // Both accessors are released before the array reference is dropped.
        mAccessor.dispose();
        mHeader.dispose();
        mData = null;
    }
}
