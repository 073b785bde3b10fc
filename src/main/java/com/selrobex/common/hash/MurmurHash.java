/*
 * Hashes the first theLength bytes of an array to 64 bits in three stages, ignoring any bytes
 * after them. Whole 8-byte blocks are read little-endian and mixed in, then the 1 to 7 trailing
 * bytes are folded in by a fall-through switch, and a final shift-multiply-shift spreads the bits.
 */
package com.selrobex.common.hash;

/**
 * The 64-bit MurmurHash (MurmurHash64A, by Austin Appleby), which is fast and well distributed but not
 * cryptographic. The hashes are stored (e.g. as dictionary keys), so the function and its seed must never change.
 */
public final class MurmurHash {

    private static final int SEED = 0xe17a1465;

    private static final long M = 0xc6a4a7935bd1e995L;

    private static final int R = 47;

    private MurmurHash() {
        throw new AssertionError();
    }

    /**
     * Returns the hash of the first {@code theLength} bytes.
     */
    public static long hash64(final byte[] theData, final int theLength) {
        // The seed is zero-extended to 64 bits before it is mixed with the length, so its sign bit
        // does not spread into the high word.
        long h = (SEED & 0xffffffffL) ^ (theLength * M);

        final int aLongs = theLength / 8;
        for (int i = 0; i < aLongs; i++) {
            final int i8 = i * 8;
            // Byte i8 becomes the lowest byte of k, and byte i8 + 7 the highest.
            long k = ((long) theData[i8] & 0xff)
                     | (((long) theData[i8 + 1] & 0xff) << 8)
                     | (((long) theData[i8 + 2] & 0xff) << 16)
                     | (((long) theData[i8 + 3] & 0xff) << 24)
                     | (((long) theData[i8 + 4] & 0xff) << 32)
                     | (((long) theData[i8 + 5] & 0xff) << 40)
                     | (((long) theData[i8 + 6] & 0xff) << 48)
                     | (((long) theData[i8 + 7] & 0xff) << 56);
            k *= M;
            k ^= k >>> R;
            k *= M;
            h ^= k;
            h *= M;
        }

        final int aRest = theLength % 8;
        final int aBase = theLength & ~7;
        // The cases fall through on purpose. For a length of 11, aBase is 8 and aRest is 3, so
        // bytes 10, 9 and 8 are XORed in at shifts 16, 8 and 0, and h is then multiplied once in
        // case 1.
        switch (aRest) {
            case 7: h ^= (long) (theData[aBase + 6] & 0xff) << 48;
            case 6: h ^= (long) (theData[aBase + 5] & 0xff) << 40;
            case 5: h ^= (long) (theData[aBase + 4] & 0xff) << 32;
            case 4: h ^= (long) (theData[aBase + 3] & 0xff) << 24;
            case 3: h ^= (long) (theData[aBase + 2] & 0xff) << 16;
            case 2: h ^= (long) (theData[aBase + 1] & 0xff) << 8;
            case 1: h ^= theData[aBase] & 0xff;
                h *= M;
            // A length that is a multiple of 8 has no tail and skips the extra multiply.
            default:
                break;
        }

        h ^= h >>> R;
        h *= M;
        h ^= h >>> R;
        return h;
    }
}
