/*
 * Reads and writes single bytes of Java arrays by offset. The byte[] accessor indexes the array
 * directly. The long[] accessor finds the element with offset >> 3 and picks the byte inside it
 * with a shift that follows the system byte order, so its view of the array matches what native
 * memory would hold.
 */
package com.selrobex.memory.accessor.impl.byteaccessors;

import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

/**
 * Byte accessors over Java arrays. A long array is seen as the sequence of its elements' bytes in
 * the system byte order, so byte 9 is byte 1 of element 1.
 */
public final class ByteArrayAccessor implements ByteAccessor<byte[]> {

    public static final ByteArrayAccessor INSTANCE = new ByteArrayAccessor();

    public static final ByteAccessor<byte[]> BYTE_ARRAY_BYTE_ACCESSOR = INSTANCE;

    public static final ByteAccessor<long[]> LONG_ARRAY_BYTE_ACCESSOR = new ByteAccessor<long[]>() {
        @Override
        public byte getByte(long[] theResource, long theOffset) {
            // Offset 9 gives element 1 and byte 1, and shift then yields 8 on a little-endian
            // system and (7 - 1) * 8 = 48 on a big-endian one; the cast keeps the low 8 bits after
            // shifting.
            final long aValue = theResource[(int) (theOffset >> 3)];
            return (byte) (aValue >> (shift(theOffset)));
        }

        @Override
        public void putByte(long[] theResource, long theOffset, byte theValue) {
            final int aIndex = (int) (theOffset >> 3);
            final int aShift = shift(theOffset);
            // The inverted mask clears the target byte and the OR sets the new one; & 0xFFL stops
            // a negative byte from sign-extending over the other seven bytes.
            theResource[aIndex] = (theResource[aIndex] & ~(0xFFL << aShift)) | ((theValue & 0xFFL) << aShift);
        }

        private int shift(long theOffset) {
            final int aByte = (int) (theOffset & 7);
            return (ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN ? 7 - aByte : aByte) << 3;
        }
    };

    private ByteArrayAccessor() {
    }

    @Override
    public byte getByte(byte[] theResource, long theOffset) {
        return theResource[(int) theOffset];
    }

    @Override
    public void putByte(byte[] theResource, long theOffset, byte theValue) {
        theResource[(int) theOffset] = theValue;
    }
}
