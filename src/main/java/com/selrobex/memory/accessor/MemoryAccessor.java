package com.selrobex.memory.accessor;

import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

/**
 * Typed reads and writes at byte addresses of some memory: a Java array, a native region, a block.
 */
public interface MemoryAccessor {

    boolean getBoolean(long theAddress);

    void putBoolean(long theAddress, boolean theValue);

    byte getByte(long theAddress);

    void putByte(long theAddress, byte theValue);

    char getChar(long theAddress);

    void putChar(long theAddress, char theValue);

    short getShort(long theAddress);

    void putShort(long theAddress, short theValue);

    int getInt(long theAddress);

    void putInt(long theAddress, int theValue);

    float getFloat(long theAddress);

    void putFloat(long theAddress, float theValue);

    long getLong(long theAddress);

    void putLong(long theAddress, long theValue);

    double getDouble(long theAddress);

    void putDouble(long theAddress, double theValue);

    void copyMemory(long theSrcAddress, long theDstAddress, long theLengthBytes);

    void copyFromByteArray(byte[] theSourceArray, int theSrcOffset, long theDstAddress, int theLength);

    /**
     * Copies theLength bytes of the long array, starting at byte theSrcOffset of the array.
     */
    void copyFromLongArray(long[] theSourceArray, int theSrcOffset, long theDstAddress, int theLength);

    void copyToByteArray(long theSrcAddress, byte[] theDstArray, int theDstOffset, int theLength);

    /**
     * Copies theLength bytes into the long array, starting at byte theDstOffset of the array.
     */
    void copyToLongArray(long[] theDstArray, long theSrcAddress, long theDstOffset, long theLength);

    void copyToCharArray(char[] theDstArray, long theSrcAddress, long theDstOffset, long theLength);

    /**
     * Copies theLengthBytes bytes to native memory at theDstAddress; by default byte by byte.
     */
    default void copyToNativeMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
        for (long i = 0; i < theLengthBytes; i++) {
            SystemMemoryAccessor.NATIVE_MEMORY.putByte(theDstAddress + i, getByte(theSrcAddress + i));
        }
    }

    void setMemory(long theAddress, long theLengthBytes, byte theValue);

    /**
     * Releases what the accessor holds; by default there is nothing to release.
     */
    default void dispose() {
    }
}
