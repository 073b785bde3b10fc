/*
 * Gives the MemoryAccessor operations over raw native memory by passing every call straight to
 * sun.misc.Unsafe, with no bounds check, so each address must lie inside memory obtained from
 * allocate and not yet freed. The single shared instance NATIVE_MEMORY owns nothing, since dispose
 * does nothing, so callers release each allocation with exactly one free. The array base offsets
 * let the array copy methods turn an array position into the (object, offset) form that
 * Unsafe.copyMemory takes, where a null object means an absolute address.
 */
package com.selrobex.memory.accessor.impl;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.MemoryAccessor;

import sun.misc.Unsafe;

/**
 * MemoryAccessor over native memory through Unsafe: addresses are absolute native addresses.
 * Only usable when {@link UnsafeUtil#UNSAFE_AVAILABLE}.
 */
public final class SystemMemoryAccessor implements MemoryAccessor {

    public static final SystemMemoryAccessor NATIVE_MEMORY = new SystemMemoryAccessor();

    /**
     * Null when Unsafe is unavailable; class loading still succeeds because the constants below
     * check for null before using it.
     */
    private static final Unsafe UNSAFE = UnsafeUtil.UNSAFE_AVAILABLE ? UnsafeUtil.UNSAFE : null;

    /**
     * Distance in bytes from an array object's start to its element 0, as Unsafe.copyMemory needs
     * it; 0 when Unsafe is unavailable.
     */
    public static final long ARRAY_BYTE_BASE_OFFSET = UNSAFE != null ? UNSAFE.arrayBaseOffset(byte[].class) : 0L;
    public static final long ARRAY_CHAR_BASE_OFFSET = UNSAFE != null ? UNSAFE.arrayBaseOffset(char[].class) : 0L;
    public static final long ARRAY_LONG_BASE_OFFSET = UNSAFE != null ? UNSAFE.arrayBaseOffset(long[].class) : 0L;

    private SystemMemoryAccessor() {
    }

    /**
     * Allocates theSize bytes of native memory and returns its address.
     */
    public long allocate(long theSize) {
        // Unsafe does not zero the new memory, so callers that need zeros call setMemory, and the
        // address must later be passed to free.
        return UNSAFE.allocateMemory(theSize);
    }

    public void free(long theAddress) {
        UNSAFE.freeMemory(theAddress);
    }

    @Override
    public boolean getBoolean(long theAddress) {
        // Any byte from 1 to 127 reads true, and 0 or a negative byte reads false; putBoolean
        // writes only 0 or 1, so its own values read back unchanged.
        return UNSAFE.getByte(theAddress) > 0;
    }

    @Override
    public void putBoolean(long theAddress, boolean theValue) {
        UNSAFE.putByte(theAddress, (byte) (theValue ? 1 : 0));
    }

    @Override
    public byte getByte(long theAddress) {
        return UNSAFE.getByte(theAddress);
    }

    @Override
    public void putByte(long theAddress, byte theValue) {
        UNSAFE.putByte(theAddress, theValue);
    }

    @Override
    public char getChar(long theAddress) {
        return UNSAFE.getChar(theAddress);
    }

    @Override
    public void putChar(long theAddress, char theValue) {
        UNSAFE.putChar(theAddress, theValue);
    }

    @Override
    public short getShort(long theAddress) {
        return UNSAFE.getShort(theAddress);
    }

    @Override
    public void putShort(long theAddress, short theValue) {
        UNSAFE.putShort(theAddress, theValue);
    }

    @Override
    public int getInt(long theAddress) {
        return UNSAFE.getInt(theAddress);
    }

    @Override
    public void putInt(long theAddress, int theValue) {
        UNSAFE.putInt(theAddress, theValue);
    }

    @Override
    public float getFloat(long theAddress) {
        return UNSAFE.getFloat(theAddress);
    }

    @Override
    public void putFloat(long theAddress, float theValue) {
        UNSAFE.putFloat(theAddress, theValue);
    }

    @Override
    public long getLong(long theAddress) {
        return UNSAFE.getLong(theAddress);
    }

    @Override
    public void putLong(long theAddress, long theValue) {
        UNSAFE.putLong(theAddress, theValue);
    }

    @Override
    public double getDouble(long theAddress) {
        return UNSAFE.getDouble(theAddress);
    }

    @Override
    public void putDouble(long theAddress, double theValue) {
        UNSAFE.putDouble(theAddress, theValue);
    }

    @Override
    public void copyMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
        // Both arguments are absolute native addresses.
        UNSAFE.copyMemory(theSrcAddress, theDstAddress, theLengthBytes);
    }

    /**
     * Copies between two (object, offset) locations; a null object means a native address.
     */
    public void copyMemory(Object theSrc, long theSrcOffset, Object theDst, long theDstOffset, long theLengthBytes) {
        UNSAFE.copyMemory(theSrc, theSrcOffset, theDst, theDstOffset, theLengthBytes);
    }

    @Override
    public void copyFromByteArray(byte[] theSourceArray, int theSrcOffset, long theDstAddress, int theLength) {
        // The array offset is added to the base offset as a byte count, and the null destination
        // object makes theDstAddress absolute; theSrcOffset 4 starts the copy at the array's fifth
        // byte.
        UNSAFE.copyMemory(theSourceArray, ARRAY_BYTE_BASE_OFFSET + theSrcOffset, null, theDstAddress, theLength);
    }

    @Override
    public void copyFromLongArray(long[] theSourceArray, int theSrcOffset, long theDstAddress, int theLength) {
        // Here too theSrcOffset and theLength are added to the base offset and passed as byte
        // counts.
        UNSAFE.copyMemory(theSourceArray, ARRAY_LONG_BASE_OFFSET + theSrcOffset, null, theDstAddress, theLength);
    }

    @Override
    public void copyToByteArray(long theSrcAddress, byte[] theDstArray, int theDstOffset, int theLength) {
        UNSAFE.copyMemory(null, theSrcAddress, theDstArray, ARRAY_BYTE_BASE_OFFSET + theDstOffset, theLength);
    }

    @Override
    public void copyToLongArray(long[] theDstArray, long theSrcAddress, long theDstOffset, long theLength) {
        UNSAFE.copyMemory(null, theSrcAddress, theDstArray, ARRAY_LONG_BASE_OFFSET + theDstOffset, theLength);
    }

    @Override
    public void copyToCharArray(char[] theDstArray, long theSrcAddress, long theDstOffset, long theLength) {
        UNSAFE.copyMemory(null, theSrcAddress, theDstArray, ARRAY_CHAR_BASE_OFFSET + theDstOffset, theLength);
    }

    @Override
    public void copyToNativeMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
        // Same as the three-argument copyMemory: both addresses are native.
        UNSAFE.copyMemory(theSrcAddress, theDstAddress, theLengthBytes);
    }

    @Override
    public void setMemory(long theAddress, long theLengthBytes, byte theValue) {
        // Fills theLengthBytes bytes starting at theAddress with theValue.
        UNSAFE.setMemory(theAddress, theLengthBytes, theValue);
    }

    @Override
    public void dispose() {
        // the system memory is not owned by this accessor
    }
}
