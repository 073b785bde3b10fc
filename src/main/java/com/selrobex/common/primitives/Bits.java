/*
 * Builds and applies masks for a half-open range of bit positions in a long, so fields can be
 * read, replaced or set. Every operation goes through bitMask.
 */
package com.selrobex.common.primitives;

/**
 * Operations on ranges of bits of a long; a range {@code [theLow, theHigh)} counts bits from the least significant
 * one (bit 0).
 */
public final class Bits {

    private Bits() {
        throw new AssertionError();
    }

    /**
     * Returns a mask with the bits {@code [theLow, theHigh)} set.
     */
    public static long bitMask(final int theLow, final int theHigh) {
        final int aCount = theHigh - theLow;
        if (aCount <= 0) {
            return 0L;
        }
        // A width of 64 is special-cased because Java masks shift distances to six bits, so 1L <<
        // 64 is 1 and would give an empty mask. For example, bitMask(4, 8) is 0xF0.
        return (aCount >= 64 ? -1L : (1L << aCount) - 1) << theLow;
    }

    /**
     * Returns the bits {@code [theLow, theHigh)} of the value, shifted down to bit 0.
     */
    public static long extractBits(final long theValue, final int theLow, final int theHigh) {
        // The unsigned shift stops the sign bit from spreading: extractBits(-1L, 60, 64) is 15,
        // not -1.
        return (theValue & bitMask(theLow, theHigh)) >>> theLow;
    }

    /**
     * Returns the target with its bits {@code [theLow, theHigh)} replaced by the low bits of the value.
     */
    public static long setBits(final long theTarget, final long theValue, final int theLow, final int theHigh) {
        final long aMask = bitMask(theLow, theHigh);
        // Bits of theValue above the range width are cut off by the mask.
        return (theTarget & ~aMask) | ((theValue << theLow) & aMask);
    }

    /**
     * Returns the target with its bits {@code [theLow, theHigh)} set.
     */
    public static long setBits(final long theTarget, final int theLow, final int theHigh) {
        return theTarget | bitMask(theLow, theHigh);
    }

    /**
     * Returns whether the bit is set.
     */
    public static boolean isSet(final long theValue, final int theBit) {
        return (theValue & (1L << theBit)) != 0;
    }
}
