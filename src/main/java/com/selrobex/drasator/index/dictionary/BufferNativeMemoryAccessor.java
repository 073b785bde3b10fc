/*
 * Implements MemoryAccessor over native memory through the shared
 * SystemMemoryAccessor.NATIVE_MEMORY accessor, treating positions as offsets from a base address
 * held in mAddress. The single-value get and put methods add mAddress to their position, so the
 * base must be set with setAddress before they are used; position 0 is then the byte at mAddress.
 * The bulk copy methods and setMemory pass their addresses straight through without adding the
 * base, so callers give them absolute native addresses. Calling setAddress again moves the same
 * instance to another region.
 */
package com.selrobex.drasator.index.dictionary;

import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

public class BufferNativeMemoryAccessor implements MemoryAccessor {

    /**
     * Base native address for the get and put methods. It is 0 until setAddress runs, in which
     * case positions act as absolute addresses.
     */
    long mAddress;

    /**
     * Package-private, so only code in this package can move the base. A new value affects every
     * later get and put on this instance.
     */
    void setAddress(long theAddress) {
        mAddress = theAddress;
    }

    @Override
    public byte getByte(final long thePosition) {
        // Example: with mAddress 4096, getByte(8) reads native address 4104. Every typed get and
        // put below uses the same base-plus-position sum.
        return SystemMemoryAccessor.NATIVE_MEMORY.getByte(mAddress + thePosition);
    }

    @Override
    public void putByte(final long thePosition, final byte theValue) {
        SystemMemoryAccessor.NATIVE_MEMORY.putByte(mAddress + thePosition, theValue);
    }

    @Override
    public short getShort(final long thePosition) {
        return SystemMemoryAccessor.NATIVE_MEMORY.getShort(mAddress + thePosition);
    }

    @Override
    public void putShort(final long thePosition, final short theValue) {
        SystemMemoryAccessor.NATIVE_MEMORY.putShort(mAddress + thePosition, theValue);
    }

    @Override
    public int getInt(final long thePosition) {
        return SystemMemoryAccessor.NATIVE_MEMORY.getInt(mAddress + thePosition);
    }

    @Override
    public void putInt(final long thePosition, final int theValue) {
        SystemMemoryAccessor.NATIVE_MEMORY.putInt(mAddress + thePosition, theValue);
    }

    @Override
    public float getFloat(final long thePosition) {
        return SystemMemoryAccessor.NATIVE_MEMORY.getFloat(mAddress + thePosition);
    }

    @Override
    public void putFloat(final long thePosition, final float theValue) {
        SystemMemoryAccessor.NATIVE_MEMORY.putFloat(mAddress + thePosition, theValue);
    }

    @Override
    public long getLong(final long thePosition) {
        // Reads eight bytes starting at mAddress + thePosition. For example, with mAddress 4096,
        // getLong(16) covers addresses 4112 through 4119.
        return SystemMemoryAccessor.NATIVE_MEMORY.getLong(mAddress + thePosition);
    }

    @Override
    public void putLong(final long thePosition, final long theValue) {
        SystemMemoryAccessor.NATIVE_MEMORY.putLong(mAddress + thePosition, theValue);
    }

    @Override
    public double getDouble(final long thePosition) {
        return SystemMemoryAccessor.NATIVE_MEMORY.getDouble(mAddress + thePosition);
    }

    @Override
    public void putDouble(final long thePosition, final double theValue) {
        SystemMemoryAccessor.NATIVE_MEMORY.putDouble(mAddress + thePosition, theValue);
    }

    @Override
    public boolean getBoolean(final long thePosition) {
        return SystemMemoryAccessor.NATIVE_MEMORY.getBoolean(mAddress + thePosition);
    }

    @Override
    public void putBoolean(final long thePosition, final boolean theValue) {
        SystemMemoryAccessor.NATIVE_MEMORY.putBoolean(mAddress + thePosition, theValue);
    }

    @Override
    public char getChar(final long thePosition) {
        return SystemMemoryAccessor.NATIVE_MEMORY.getChar(mAddress + thePosition);
    }

    @Override
    public void putChar(final long thePosition, final char theValue) {
        SystemMemoryAccessor.NATIVE_MEMORY.putChar(mAddress + thePosition, theValue);
    }

    @Override
    public void copyMemory(final long theSrcAddress, final long theDstAddress, final long lengthBytes) {
        // Copy methods do not use mAddress: theSrcAddress and theDstAddress reach NATIVE_MEMORY
        // unchanged.
        SystemMemoryAccessor.NATIVE_MEMORY.copyMemory(theSrcAddress, theDstAddress, lengthBytes);
    }

    @Override
    public void copyFromByteArray(final byte[] theSourceArray, final int theSrcOffset, final long theDstAddress, final int theLength) {
        // theDstAddress is absolute here as well, not relative to the base set with setAddress.
        SystemMemoryAccessor.NATIVE_MEMORY.copyFromByteArray(theSourceArray, theSrcOffset, theDstAddress, theLength);
    }

    @Override
    public void copyFromLongArray(final long[] theSourceArray, final int theSrcOffset, final long theDstAddress, final int theLength) {
        SystemMemoryAccessor.NATIVE_MEMORY.copyFromLongArray(theSourceArray, theSrcOffset, theDstAddress, theLength);
    }

    @Override
    public void copyToByteArray(final long theSrcAddress, final byte[] theDstArray, final int theDstOffset, final int theLength) {
        // theSrcAddress is likewise absolute, so a caller that holds a position must add the base
        // itself.
        SystemMemoryAccessor.NATIVE_MEMORY.copyToByteArray(theSrcAddress, theDstArray, theDstOffset, theLength);
    }

    @Override
    public void copyToLongArray(final long[] theDstArray, final long theSrcAddress, final long theDstOffset, final long theLength) {
        SystemMemoryAccessor.NATIVE_MEMORY.copyToLongArray(theDstArray, theSrcAddress, theDstOffset, theLength);
    }

    @Override
    public void copyToCharArray(final char[] theDstArray, final long theSrcAddress, final long theDstOffset, final long theLength) {
        SystemMemoryAccessor.NATIVE_MEMORY.copyToCharArray(theDstArray, theSrcAddress, theDstOffset, theLength);
    }

    @Override
    public void setMemory(long thePosition, long theLengthBytes, byte theValue) {
        // Unlike the get and put methods, thePosition is passed without adding mAddress, so it
        // names an absolute native address whatever its parameter name suggests.
        SystemMemoryAccessor.NATIVE_MEMORY.setMemory(thePosition, theLengthBytes, theValue);
    }


}
