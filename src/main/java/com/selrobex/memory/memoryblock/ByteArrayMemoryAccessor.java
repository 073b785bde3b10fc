/*
 * Implements MemoryAccessor over a heap byte array, treating each address as an int index into it.
 * Multi-byte reads and writes go through ByteOrderUtil with the platform's byte-order flag. Copies
 * inside the array, or to and from byte arrays, use System.arraycopy. Copies to and from long and
 * char arrays use NATIVE_MEMORY when UnsafeUtil reports Unsafe available, and otherwise fall back
 * to Utilities.readFromResource. The backing array can be swapped with setMemory(byte[]) and is
 * dropped by dispose.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.selrobex.memory.util.Utilities;

import java.util.Arrays;

import static com.selrobex.memory.accessor.impl.ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN;
import static com.selrobex.memory.accessor.impl.SystemMemoryAccessor.ARRAY_BYTE_BASE_OFFSET;
import static com.selrobex.memory.accessor.impl.SystemMemoryAccessor.ARRAY_CHAR_BASE_OFFSET;
import static com.selrobex.memory.accessor.impl.SystemMemoryAccessor.ARRAY_LONG_BASE_OFFSET;
import static com.selrobex.memory.accessor.impl.byteaccessors.ByteArrayAccessor.BYTE_ARRAY_BYTE_ACCESSOR;
import static com.selrobex.memory.accessor.impl.byteaccessors.ByteArrayAccessor.LONG_ARRAY_BYTE_ACCESSOR;

public final class ByteArrayMemoryAccessor implements MemoryAccessor {

    /**
     * Backing storage: setMemory(byte[]) replaces it and dispose sets it to null, after which the
     * direct index reads and writes throw NullPointerException.
     */
    private byte[] memory;

    public ByteArrayMemoryAccessor(byte[] memory) {
        this.memory = memory;
    }

    @Override
    public boolean getBoolean(long theAddress) {
        // Any positive byte reads as true, and zero or a negative byte such as 0x80 (-128) reads
        // as false. Values written by putBoolean are 0 or 1, so they read back as written.
        return memory[(int)theAddress] > 0;
    }

    @Override
    public void putBoolean( long theAddress, boolean theValue ) {
        memory[(int)theAddress] = (byte) (theValue ? 0x1 : 0x0);
    }

    @Override
    public byte getByte(long theAddress) {
        // The long address is narrowed to int, so only its low 32 bits index the array, e.g. 2^32
        // + 5 becomes index 5. A negative or too large index throws
        // ArrayIndexOutOfBoundsException.
        return memory[(int)theAddress];
    }

    @Override
    public void putByte(long theAddress, byte theValue) {
        memory[(int)theAddress] = theValue;
    }

    @Override
    public char getChar(long theAddress) {
        // The char is built from two bytes at theAddress, in the order given by the platform
        // endianness flag. The other multi-byte accessors below pass the same flag.
        return ByteOrderUtil.readChar(BYTE_ARRAY_BYTE_ACCESSOR, memory, theAddress, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public void putChar(long theAddress, char theValue) {
        ByteOrderUtil.writeChar(BYTE_ARRAY_BYTE_ACCESSOR, memory, theAddress, theValue, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public short getShort(long theAddress) {
        return ByteOrderUtil.readShort(BYTE_ARRAY_BYTE_ACCESSOR, memory, theAddress, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public void putShort(long theAddress, short theValue) {
        ByteOrderUtil.writeShort(BYTE_ARRAY_BYTE_ACCESSOR, memory, theAddress, theValue, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public int getInt(long theAddress) {
        return ByteOrderUtil.readInt(BYTE_ARRAY_BYTE_ACCESSOR, memory, theAddress, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public void putInt(long theAddress, int theValue) {
        ByteOrderUtil.writeInt(BYTE_ARRAY_BYTE_ACCESSOR, memory, theAddress, theValue, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public float getFloat(long theAddress) {
        return ByteOrderUtil.readFloat(BYTE_ARRAY_BYTE_ACCESSOR, memory, theAddress, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public void putFloat(long theAddress, float theValue) {
        ByteOrderUtil.writeFloat(BYTE_ARRAY_BYTE_ACCESSOR, memory, theAddress, theValue, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public long getLong(long theAddress) {
        return ByteOrderUtil.readLong(BYTE_ARRAY_BYTE_ACCESSOR, memory, theAddress, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public void putLong(long theAddress, long theValue) {
        ByteOrderUtil.writeLong(BYTE_ARRAY_BYTE_ACCESSOR, memory, theAddress, theValue, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public double getDouble(long theAddress) {
        return ByteOrderUtil.readDouble(BYTE_ARRAY_BYTE_ACCESSOR, memory, theAddress, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public void putDouble(long theAddress, double theValue) {
        ByteOrderUtil.writeDouble(BYTE_ARRAY_BYTE_ACCESSOR, memory, theAddress, theValue, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public void copyMemory(long theSrcAddress, long theDstAddress, long lengthBytes) {
        // System.arraycopy behaves as if it used a temporary copy when source and destination
        // overlap, so a move inside the same array works in either direction.
        System.arraycopy(memory, (int) theSrcAddress, memory, (int) theDstAddress, (int)lengthBytes);
    }

    @Override
    public void copyFromByteArray( byte[] theSourceArray, int theSrcOffset, long theDstAddress, int theLength ) {
        System.arraycopy(theSourceArray, theSrcOffset, memory, (int) theDstAddress, theLength);
    }

    @Override
    public void copyFromLongArray(long[] theSourceArray, int theSrcOffset, long theDstAddress, int theLength) {
        // With Unsafe, the copy is a single raw copy between the two arrays, with both offsets
        // added to their array base offsets. Without it, the data goes through
        // LONG_ARRAY_BYTE_ACCESSOR.
        if (UnsafeUtil.UNSAFE_AVAILABLE) {
            SystemMemoryAccessor.NATIVE_MEMORY.copyMemory(theSourceArray, ARRAY_LONG_BASE_OFFSET + theSrcOffset, memory, ARRAY_BYTE_BASE_OFFSET + (int)theDstAddress, theLength);
        } else {
            Utilities.readFromResource(LONG_ARRAY_BYTE_ACCESSOR, theSourceArray, theSrcOffset, memory, (int)theDstAddress, theLength);
        }
    }

    @Override
    public void copyToByteArray( long theSrcAddress, byte[] theDstArray, int theDstOffset, int theLength ) {
        System.arraycopy(memory, (int) theSrcAddress, theDstArray, theDstOffset, theLength);
    }

    @Override
    public void copyToLongArray(long[] theDstArray, long theSrcAddress, long theDstOffset, long theLength) {
        if (UnsafeUtil.UNSAFE_AVAILABLE) {
            SystemMemoryAccessor.NATIVE_MEMORY.copyMemory(memory, ARRAY_BYTE_BASE_OFFSET +(int)theSrcAddress, theDstArray, ARRAY_LONG_BASE_OFFSET + theDstOffset, theLength);
        } else {
            // The fallback passes the platform byte order, which is the order the raw copy on the
            // other branch keeps.
            Utilities.readFromResource(BYTE_ARRAY_BYTE_ACCESSOR, memory, theSrcAddress, theDstArray, theDstOffset, theLength, IS_SYSTEM_BIG_ENDIAN);
        }
    }

    @Override
    public void copyToCharArray(char[] theDstArray, long theSrcAddress, long theDstOffset, long theLength) {
        if (UnsafeUtil.UNSAFE_AVAILABLE) {
            SystemMemoryAccessor.NATIVE_MEMORY.copyMemory(memory, ARRAY_BYTE_BASE_OFFSET + (int)theSrcAddress, theDstArray, ARRAY_CHAR_BASE_OFFSET + theDstOffset, theLength);
        } else {
            Utilities.readFromResource(BYTE_ARRAY_BYTE_ACCESSOR, memory, theSrcAddress, theDstArray, theDstOffset, theLength, IS_SYSTEM_BIG_ENDIAN);
        }
    }

    @Override
    public void copyToNativeMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
        // There is no fallback: a native destination address can only be written through
        // NATIVE_MEMORY, so this throws when Unsafe is missing.
        if(!UnsafeUtil.UNSAFE_AVAILABLE) {
            throw new UnsupportedOperationException("Unsupported");
        }
        SystemMemoryAccessor.NATIVE_MEMORY.copyFromByteArray(memory, (int)theSrcAddress, theDstAddress, (int)theLengthBytes);
    }

    @Override
    public void setMemory(long theAddress, long theLengthBytes, byte theValue) {
        // The end index is exclusive, e.g. address 8 and length 4 fill indexes 8 to 11. A range
        // past the array end throws.
        Arrays.fill(memory, (int) theAddress, (int)(theAddress + theLengthBytes), theValue);
    }

    /**
     * Swaps the backing array by reference, so this accessor can be reused over another array.
     */
    public void setMemory(byte[] theMemory) {
        memory = theMemory;
    }


    @Override
    public void dispose() {
        // Only drops the reference; the array's contents are left as they are.
        memory = null;
    }
}
