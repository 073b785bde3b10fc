/*
 * Reads and writes a plain byte array as if it were block memory. Single bytes and bulk byte
 * copies use ordinary array indexing and System.arraycopy. Wider values and copies to or from long
 * and char arrays go through Unsafe at the array's base offset plus the address. The backing array
 * can be swapped with setMemory and is dropped by dispose.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

import static com.selrobex.memory.accessor.impl.SystemMemoryAccessor.ARRAY_BYTE_BASE_OFFSET;
import static com.selrobex.memory.accessor.impl.SystemMemoryAccessor.ARRAY_CHAR_BASE_OFFSET;
import static com.selrobex.memory.accessor.impl.SystemMemoryAccessor.ARRAY_LONG_BASE_OFFSET;

import com.selrobex.common.unsafe.UnsafeUtil;

import java.util.Arrays;

import sun.misc.Unsafe;

/**
 * MemoryAccessor over a Java byte array through Unsafe: multi-byte values use the system byte
 * order, addresses are array indexes and are not bounds-checked. Only usable when Unsafe is
 * available.
 */
public final class UnsafeByteArrayMemoryAccessor implements MemoryAccessor {

    /**
     * Null when Unsafe is missing. The methods that use it would then throw NullPointerException,
     * while the single-byte and byte-array methods still work.
     */
    private static final Unsafe UNSAFE = UnsafeUtil.UNSAFE_AVAILABLE ? UnsafeUtil.UNSAFE : null;

    private byte[] mMemory;

    public UnsafeByteArrayMemoryAccessor(byte[] theMemory) {
        mMemory = theMemory;
    }

    /**
     * Copies theLength bytes of a long array, from byte theSrcOffset of it, into a byte array.
     */
    public static void copyFromLongArray(long[] theSourceArray, int theSrcOffset, byte[] theDstArray, int theDstOffset, int theLength) {
        // Both offsets are in bytes, added to each array's base offset, so theSrcOffset 8 starts
        // at the second long.
        UNSAFE.copyMemory(theSourceArray, ARRAY_LONG_BASE_OFFSET + theSrcOffset, theDstArray, ARRAY_BYTE_BASE_OFFSET + theDstOffset, theLength);
    }

    /**
     * Swaps the backing array. Later addresses index into the new array.
     */
    public void setMemory(byte[] theMemory) {
        mMemory = theMemory;
    }

    private long offset(long theAddress) {
        // Converts an array index to an Unsafe offset; for example, address 8 becomes
        // ARRAY_BYTE_BASE_OFFSET + 8.
        return ARRAY_BYTE_BASE_OFFSET + theAddress;
    }

    @Override
    public boolean getBoolean(long theAddress) {
        // Only strictly positive bytes read as true, so a negative byte such as (byte) 0x80 reads
        // false; putBoolean writes 1 or 0.
        return mMemory[(int) theAddress] > 0;
    }

    @Override
    public void putBoolean(long theAddress, boolean theValue) {
        mMemory[(int) theAddress] = (byte) (theValue ? 0x1 : 0x0);
    }

    @Override
    public byte getByte(long theAddress) {
        // Uses plain indexing, so an address outside the array throws
        // ArrayIndexOutOfBoundsException; the Unsafe accessors below make no such check.
        return mMemory[(int) theAddress];
    }

    @Override
    public void putByte(long theAddress, byte theValue) {
        mMemory[(int) theAddress] = theValue;
    }

    @Override
    public char getChar(long theAddress) {
        // Wider values are read in the system byte order, starting at the given byte index.
        return UNSAFE.getChar(mMemory, offset(theAddress));
    }

    @Override
    public void putChar(long theAddress, char theValue) {
        UNSAFE.putChar(mMemory, offset(theAddress), theValue);
    }

    @Override
    public short getShort(long theAddress) {
        return UNSAFE.getShort(mMemory, offset(theAddress));
    }

    @Override
    public void putShort(long theAddress, short theValue) {
        UNSAFE.putShort(mMemory, offset(theAddress), theValue);
    }

    @Override
    public int getInt(long theAddress) {
        return UNSAFE.getInt(mMemory, offset(theAddress));
    }

    @Override
    public void putInt(long theAddress, int theValue) {
        UNSAFE.putInt(mMemory, offset(theAddress), theValue);
    }

    @Override
    public float getFloat(long theAddress) {
        return UNSAFE.getFloat(mMemory, offset(theAddress));
    }

    @Override
    public void putFloat(long theAddress, float theValue) {
        UNSAFE.putFloat(mMemory, offset(theAddress), theValue);
    }

    @Override
    public long getLong(long theAddress) {
        return UNSAFE.getLong(mMemory, offset(theAddress));
    }

    @Override
    public void putLong(long theAddress, long theValue) {
        UNSAFE.putLong(mMemory, offset(theAddress), theValue);
    }

    @Override
    public double getDouble(long theAddress) {
        return UNSAFE.getDouble(mMemory, offset(theAddress));
    }

    @Override
    public void putDouble(long theAddress, double theValue) {
        UNSAFE.putDouble(mMemory, offset(theAddress), theValue);
    }

    @Override
    public void copyMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
        // System.arraycopy copies overlapping ranges within one array as if through a temporary
        // copy, so moving bytes toward either end gives the right result.
        System.arraycopy(mMemory, (int) theSrcAddress, mMemory, (int) theDstAddress, (int) theLengthBytes);
    }

    @Override
    public void copyFromByteArray(byte[] theSourceArray, int theSrcOffset, long theDstAddress, int theLength) {
        System.arraycopy(theSourceArray, theSrcOffset, mMemory, (int) theDstAddress, theLength);
    }

    @Override
    public void copyFromLongArray(long[] theSourceArray, int theSrcOffset, long theDstAddress, int theLength) {
        // theSrcOffset counts bytes into the long array, not longs.
        UNSAFE.copyMemory(theSourceArray, ARRAY_LONG_BASE_OFFSET + theSrcOffset, mMemory, offset(theDstAddress), theLength);
    }

    @Override
    public void copyToByteArray(long theSrcAddress, byte[] theDstArray, int theDstOffset, int theLength) {
        System.arraycopy(mMemory, (int) theSrcAddress, theDstArray, theDstOffset, theLength);
    }

    @Override
    public void copyToLongArray(long[] theDstArray, long theSrcAddress, long theDstOffset, long theLength) {
        UNSAFE.copyMemory(mMemory, offset(theSrcAddress), theDstArray, ARRAY_LONG_BASE_OFFSET + theDstOffset, theLength);
    }

    @Override
    public void copyToCharArray(char[] theDstArray, long theSrcAddress, long theDstOffset, long theLength) {
        UNSAFE.copyMemory(mMemory, offset(theSrcAddress), theDstArray, ARRAY_CHAR_BASE_OFFSET + theDstOffset, theLength);
    }

    @Override
    public void copyToNativeMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
        // Hands the array to the native accessor, which copies from the given index into the
        // absolute destination address.
        SystemMemoryAccessor.NATIVE_MEMORY.copyFromByteArray(mMemory, (int) theSrcAddress, theDstAddress, (int) theLengthBytes);
    }

    @Override
    public void setMemory(long theAddress, long theLengthBytes, byte theValue) {
        // The end index is exclusive: address 10 with length 5 fills indexes 10 to 14.
        Arrays.fill(mMemory, (int) theAddress, (int) (theAddress + theLengthBytes), theValue);
    }

    @Override
    public void dispose() {
        // Drops only the reference; any access after this throws NullPointerException until
        // setMemory supplies a new array.
        mMemory = null;
    }
}
