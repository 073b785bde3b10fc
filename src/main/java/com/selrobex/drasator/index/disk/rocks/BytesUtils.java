/*
 * Byte-array helpers for keys: unsigned lexicographic comparison and equality through Guava,
 * reading a native-order long at an offset, and folding an array of any length into one long.
 * parseLong reads through Unsafe using the base offset set in the static block when Unsafe is
 * available, and through a byte accessor otherwise; mapKey is built on parseLong.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import shadow.com.google.common.google.common.primitives.UnsignedBytes;

/**
 * <p>Utility methods for byte arrays</p>
 *
 */
public final class BytesUtils {
    private static final int UNSIGNED_MASK = 0xFF;
    /**
     * Set once in the static block; it is -1 when Unsafe is missing, and parseLong reads it only
     * on the Unsafe path.
     */
    private static int BYTE_ARRAY_BASE_OFFSET;

    static {
        if (UnsafeUtil.UNSAFE_AVAILABLE) {
            BYTE_ARRAY_BASE_OFFSET = UnsafeUtil.UNSAFE.arrayBaseOffset(byte[].class);

            // Byte arrays must use exactly one byte per element.
            if (UnsafeUtil.UNSAFE.arrayIndexScale(byte[].class) != 1) {
                // parseLong adds the element offset straight to the base offset, which addresses
                // the right element only when each element is one byte wide.
                throw new java.lang.AssertionError();
            }
        }
        else {
            BYTE_ARRAY_BASE_OFFSET = -1;
        }
    }

    /**
     * True only when both arrays have the same length and the same bytes, the one case in which
     * the comparator returns 0.
     */
    public static boolean equals(byte[] theLeft, byte[] theRight) {
        return UnsignedBytes.lexicographicalComparator().compare(theLeft, theRight) == 0;
    }

    public static int compare(byte[] theLeft, byte[] theRight) {
        return UnsignedBytes.lexicographicalComparator().compare(theLeft, theRight);        
    }
    
    public static long parseLong(final byte[] element, int offset) {
    	if (UnsafeUtil.UNSAFE_AVAILABLE) {
    		return UnsafeUtil.UNSAFE.getLong(element, (long)BYTE_ARRAY_BASE_OFFSET + offset); 
    	}
    	else {
	        return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, element, offset, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
      }
    }

    /**
     * Sums the key's whole 8-byte chunks as longs, wrapping on overflow, then adds one long built
     * from the 0 to 7 tail bytes; an empty key gives 0. For an 11-byte key the loop reads bytes 0
     * to 7, p ends at 8, remaining is 3 and the switch falls through cases 3, 2 and 1 to fold in
     * bytes 8, 9 and 10.
     */
    public static long mapKey(final byte[] theKey) {
        long newKey = 0;
        int p;
        for (p = 0; p <= theKey.length - 8; p += 8) {
            newKey += parseLong(theKey, p);
        }
    
        int remaining = theKey.length - p;
    
        long n = 0;
        switch (remaining) {
            case 7:
                n |= ((long) theKey[p++]) << 56;
            case 6:
                n |= ((long) theKey[p++]) << 48;
            case 5:
                n |= ((long) theKey[p++]) << 40;
            case 4:
                n |= ((long) theKey[p++]) << 32;
            case 3:
                n |= (long) (theKey[p++] << 24);
            case 2:
                n |= (long) (theKey[p++] << 16);
            case 1:
                n |= (long) theKey[p];
            default:
                break;
        }
    
        newKey += n;
    
        return newKey;
    }

}
