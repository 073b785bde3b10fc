/*
 * Packs and unpacks char, short, int, float, long and double values through any ByteAccessor, one
 * byte per accessor call, so the same code serves byte arrays, memory accessors and readers. Every
 * public method funnels into readBytes or writeBytes, which use shift to place each byte in the
 * chosen order; float and double travel as their raw int and long bits. The partial overloads read
 * or write only some bytes of a value, with the missing bytes read as zero.
 */
package com.selrobex.memory.accessor.impl;

import com.selrobex.memory.accessor.ByteAccessor;

import java.nio.ByteOrder;

/**
 * Reads and writes multi-byte values byte by byte through a {@link ByteAccessor}, in big- or
 * little-endian order.
 */
public final class ByteOrderUtil {

    /**
     * True when the platform's native order is big-endian, fixed when the class loads, so callers
     * can pass it as theBigEndian to match the native layout.
     */
    public static final boolean IS_SYSTEM_BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    private ByteOrderUtil() {
    }

    public static <R> char readChar(ByteAccessor<R> theStrategy, R theResource, long theOffset, boolean theBigEndian) {
        // The int result is truncated to its low 16 bits by the cast; readBytes never sets the
        // higher bits for a 2-byte size.
        return (char) readBytes(theStrategy, theResource, theOffset, 0, Character.BYTES, Character.BYTES, theBigEndian);
    }

    /**
     * Reads theBytesCount bytes at theOffset as the leading bytes of a char; the other bytes are 0.
     */
    public static <R> char readChar(ByteAccessor<R> theStrategy, R theResource, int theBytesCount, int theOffset, boolean theBigEndian) {
        // With theBytesCount 1 and big-endian order, the single byte lands in bits 8..15, giving
        // for example 0x4100 from the byte 0x41; little-endian order puts it in bits 0..7.
        return (char) readBytes(theStrategy, theResource, theOffset, 0, theBytesCount, Character.BYTES, theBigEndian);
    }

    public static <R> void writeChar(ByteAccessor<R> theStrategy, R theResource, long theOffset, char theValue, boolean theBigEndian) {
        writeBytes(theStrategy, theResource, theOffset, 0, theValue, Character.BYTES, Character.BYTES, theBigEndian);
    }

    public static <R> short readShort(ByteAccessor<R> theStrategy, R theResource, long theOffset, boolean theBigEndian) {
        return (short) readBytes(theStrategy, theResource, theOffset, 0, Short.BYTES, Short.BYTES, theBigEndian);
    }

    public static <R> void writeShort(ByteAccessor<R> theStrategy, R theResource, long theOffset, short theValue, boolean theBigEndian) {
        writeBytes(theStrategy, theResource, theOffset, 0, theValue, Short.BYTES, Short.BYTES, theBigEndian);
    }

    public static <R> int readInt(ByteAccessor<R> theStrategy, R theResource, long theOffset, boolean theBigEndian) {
        return (int) readBytes(theStrategy, theResource, theOffset, 0, Integer.BYTES, Integer.BYTES, theBigEndian);
    }

    public static <R> void writeInt(ByteAccessor<R> theStrategy, R theResource, long theOffset, int theValue, boolean theBigEndian) {
        writeBytes(theStrategy, theResource, theOffset, 0, theValue, Integer.BYTES, Integer.BYTES, theBigEndian);
    }

    public static <R> float readFloat(ByteAccessor<R> theStrategy, R theResource, long theOffset, boolean theBigEndian) {
        // The int bits read are reinterpreted as a float, so a value written by writeFloat comes
        // back with the same bits.
        return Float.intBitsToFloat(readInt(theStrategy, theResource, theOffset, theBigEndian));
    }

    public static <R> void writeFloat(ByteAccessor<R> theStrategy, R theResource, long theOffset, float theValue, boolean theBigEndian) {
        writeInt(theStrategy, theResource, theOffset, Float.floatToRawIntBits(theValue), theBigEndian);
    }

    public static <R> long readLong(ByteAccessor<R> theStrategy, R theResource, long theOffset, boolean theBigEndian) {
        return readBytes(theStrategy, theResource, theOffset, 0, Long.BYTES, Long.BYTES, theBigEndian);
    }

    /**
     * Reads theBytesCount bytes at theOffset as the leading bytes of a long; the other bytes are 0.
     */
    public static <R> long readLong(ByteAccessor<R> theStrategy, R theResource, int theBytesCount, int theOffset, boolean theBigEndian) {
        // A count above Long.BYTES would make shift negative, so theBytesCount must stay within
        // 0..8.
        return readBytes(theStrategy, theResource, theOffset, 0, theBytesCount, Long.BYTES, theBigEndian);
    }

    public static <R> void writeLong(ByteAccessor<R> theStrategy, R theResource, long theOffset, long theValue, boolean theBigEndian) {
        writeBytes(theStrategy, theResource, theOffset, 0, theValue, Long.BYTES, Long.BYTES, theBigEndian);
    }

    /**
     * Writes bytes theFirstByte .. theFirstByte + theBytesCount - 1 of the value's serialized form,
     * starting at theOffset of the resource.
     */
    public static <R> void writeLong(ByteAccessor<R> theStrategy, R theResource, long theOffset, int theFirstByte, long theValue, int theBytesCount,
                                     boolean theBigEndian) {
        // For example, theFirstByte 2, theBytesCount 3 and big-endian order write bytes with
        // shifts 40, 32 and 24, the third to fifth most significant bytes of theValue, at
        // theOffset .. theOffset + 2.
        writeBytes(theStrategy, theResource, theOffset, theFirstByte, theValue, theBytesCount, Long.BYTES, theBigEndian);
    }

    public static <R> double readDouble(ByteAccessor<R> theStrategy, R theResource, long theOffset, boolean theBigEndian) {
        return Double.longBitsToDouble(readLong(theStrategy, theResource, theOffset, theBigEndian));
    }

    public static <R> void writeDouble(ByteAccessor<R> theStrategy, R theResource, long theOffset, double theValue, boolean theBigEndian) {
        writeLong(theStrategy, theResource, theOffset, Double.doubleToRawLongBits(theValue), theBigEndian);
    }

    /**
     * Byte i of a theSize-byte value is its most significant byte first in big-endian order and its
     * least significant byte first in little-endian order.
     */
    private static int shift(int theByteIndex, int theSize, boolean theBigEndian) {
        // The index times 8 gives the bit shift: for a big-endian int, byte 0 shifts by 24 and
        // byte 3 by 0; little-endian reverses this.
        return (theBigEndian ? theSize - 1 - theByteIndex : theByteIndex) << 3;
    }

    private static <R> long readBytes(ByteAccessor<R> theStrategy, R theResource, long theOffset, int theFirstByte, int theBytesCount, int theSize,
                                      boolean theBigEndian) {
        long aValue = 0;
        for (int i = 0; i < theBytesCount; i++) {
            // The mask stops sign extension: without it a byte 0x80 would become
            // 0xFFFFFFFFFFFFFF80 and set every higher bit of aValue.
            final long aByte = theStrategy.getByte(theResource, theOffset + i) & 0xFFL;
            // Tracing big-endian bytes 0x12 0x34 0x56 0x78 with size 4 gives 0x12345678; in
            // little-endian order the same bytes give 0x78563412.
            aValue |= aByte << shift(theFirstByte + i, theSize, theBigEndian);
        }
        return aValue;
    }

    private static <R> void writeBytes(ByteAccessor<R> theStrategy, R theResource, long theOffset, int theFirstByte, long theValue, int theBytesCount,
                                       int theSize, boolean theBigEndian) {
        for (int i = 0; i < theBytesCount; i++) {
            // The byte cast keeps only the low 8 bits of the shifted value, which is the byte
            // selected by shift.
            theStrategy.putByte(theResource, theOffset + i, (byte) (theValue >>> shift(theFirstByte + i, theSize, theBigEndian)));
        }
    }
}
