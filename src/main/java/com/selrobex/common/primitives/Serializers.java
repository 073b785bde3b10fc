/*
 * Converts ints, shorts, longs, strings, int lists and bit sets to and from byte arrays. Each
 * nested serializer keeps no per-call state and is exposed as one shared static constant (INT,
 * LONG, VAR_LONG, STRING, and so on), so callers use those constants rather than creating their
 * own. Most types pair a method that allocates a fresh array with one that writes into a caller's
 * array at an offset. Neither kind checks sizes first, so an undersized target array ends in an
 * index exception. Fixed-width encodings are big-endian except LITTLE_LONG, and UNSIGNED_LONG and
 * INT_ARRAY delegate to LONG and INT.
 */
package com.selrobex.common.primitives;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.cursors.IntCursor;

import java.nio.ByteBuffer;
import java.util.BitSet;

import shadow.com.google.common.google.common.base.Charsets;

public final class Serializers {
    /**
     * Throwing here stops instantiation even through reflection, so the class is only a holder for
     * the static serializer instances.
     */
    private Serializers() {
        throw new AssertionError();
    }

    /**
     * <code>ObjectSerializer</code> allows the user to generically serialize and deserialize objects to bytes.
     */
    public static interface ObjectSerializer<T> {
        /**
         * The offset variant returns the number of bytes it wrote, so callers can advance their
         * own write position.
         */
        byte[] serialize(T t);
        int serialize(T t, byte[] array, int offset);
        T deserialize(byte[] bytes);
        T deserialize(byte[] bytes, int offset, int length);
    }

    public static final class IntSerializer {

        /**
         * Big-endian: the most significant byte comes first, so 0x01020304 becomes {1, 2, 3, 4}.
         */
        public byte[] serialize(int v) {
            byte[] aData = new byte[4];
            aData[0] = (byte)(v >> 24);
            aData[1] = (byte)(v >> 16);
            aData[2] = (byte)(v >> 8);
            aData[3] = (byte)(v);
            return aData;
        }

        /**
         * Writes exactly four bytes at offset..offset+3; the incremented offset is a local copy,
         * so the caller's position does not move.
         */
        public void serialize(int v, byte[] theResult, int offset) throws ArrayIndexOutOfBoundsException {
            theResult[offset++] = (byte)(v >> 24);
            theResult[offset++] = (byte)(v >> 16);
            theResult[offset++] = (byte)(v >> 8);
            theResult[offset] = (byte)(v);
        }

        public int deserialize(byte[] bytes) throws ArrayIndexOutOfBoundsException {
            // Each byte is masked with 0xff before shifting, because a plain byte widens with sign
            // extension and would smear ones over the higher bits (0x80 would become 0xFFFFFF80).
            return (bytes[0]&0xff) << 24 | (bytes[1]&0xff) << 16 | (bytes[2]&0xff) << 8 | (bytes[3]&0xff);
        }

        public int deserialize(byte[] bytes, int offset) {
            return (bytes[offset++]&0xff) << 24 | (bytes[offset++]&0xff) << 16 | (bytes[offset++]&0xff) << 8 | (bytes[offset]&0xff);
        }
    }

    public static final class UnsignedLongSerializer {
        /**
         * Math.abs(Long.MIN_VALUE) overflows and returns Long.MIN_VALUE itself, so adding this
         * value flips only the sign bit. For example, -1 is stored as 0x7FFF...FF and 0 as
         * 0x8000...00, so comparing the stored bytes as unsigned values follows the signed order
         * of the inputs.
         */
        private final long SHIFT = Math.abs(Long.MIN_VALUE);

        public byte[] serialize(long v) {
            return LONG.serialize(v + SHIFT);
        }

        public void serialize(long v, byte[] theResult, int offset) {
            LONG.serialize(v + SHIFT, theResult, offset);
        }

        public long deserialize(byte[] bytes) {
            // Subtracting the same value flips the sign bit back, which restores the value given
            // to serialize.
            return LONG.deserialize(bytes) - SHIFT;
        }

        public long deserialize(byte[] bytes, int offset) {
            return LONG.deserialize(bytes, offset) - SHIFT;
        }
    }

    /**
     * Same eight-byte layout as LongSerializer but with the least significant byte first, so 384
     * (0x180) becomes {0x80, 0x01, 0, 0, 0, 0, 0, 0}.
     */
    public static final class LittleEndianLongSerializer {
        public byte[] serialize(long v) {
            byte[] data = new byte[8];

            data[7] = (byte) (v >>> 56);
            data[6] = (byte) (v >>> 48);
            data[5] = (byte) (v >>> 40);
            data[4] = (byte) (v >>> 32);
            data[3] = (byte) (v >>> 24);
            data[2] = (byte) (v >>> 16);
            data[1] = (byte) (v >>> 8);
            data[0] = (byte) (v >>> 0);

            return data;
        }

        public void serialize(long v, byte[] data, int offset) {
            data[offset + 7] = (byte) (v >>> 56);
            data[offset + 6] = (byte) (v >>> 48);
            data[offset + 5] = (byte) (v >>> 40);
            data[offset + 4] = (byte) (v >>> 32);
            data[offset + 3] = (byte) (v >>> 24);
            data[offset + 2] = (byte) (v >>> 16);
            data[offset + 1] = (byte) (v >>> 8);
            data[offset] = (byte) (v >>> 0);
        }

        public long deserialize(byte[] bytes) {
            return deserialize(bytes, 0);
        }

        public long deserialize(byte[] theData, int offset) {
            // Only the top byte at offset+7 is left unmasked, so its sign carries into the result.
            // The low three terms stay int arithmetic, which is safe because the masked values are
            // non-negative and below 2^24.
            return (((long) theData[offset + 7]) << 56) +
                            (((long) (theData[offset + 6] & 0xff)) << 48) +
                            (((long) (theData[offset + 5] & 0xff)) << 40) +
                            (((long) (theData[offset + 4] & 0xff)) << 32) +
                            (((long) (theData[offset + 3] & 0xff)) << 24) +
                                            ((theData[offset + 2] & 0xff) << 16) +
                                            ((theData[offset + 1] & 0xff) << 8) +
                                            ((theData[offset] & 0xff) << 0);
        }
    }

    public static final class LongSerializer {


        public byte[] serialize(long v) {
            byte[] data = new byte[8];

            data[0] = (byte)(v >>> 56);
            data[1] = (byte)(v >>> 48);
            data[2] = (byte)(v >>> 40);
            data[3] = (byte)(v >>> 32);
            data[4] = (byte)(v >>> 24);
            data[5] = (byte)(v >>> 16);
            data[6] = (byte)(v >>> 8);
            data[7] = (byte)(v >>> 0);

            return data;
        }

        public void serialize(long v, byte[] data, int offset) {
            data[offset++] = (byte)(v >>> 56);
            data[offset++] = (byte)(v >>> 48);
            data[offset++] = (byte)(v >>> 40);
            data[offset++] = (byte)(v >>> 32);
            data[offset++] = (byte)(v >>> 24);
            data[offset++] = (byte)(v >>> 16);
            data[offset++] = (byte)(v >>> 8);
            data[offset] = (byte)(v >>> 0);
        }

        public long deserialize(byte[] bytes) {
            // As in the little-endian reader, bytes[0] keeps its sign to become the sign of the
            // long, while every other byte is masked to its unsigned value before shifting.
            return (((long)bytes[0] << 56) +
                    ((long)(bytes[1] & 255) << 48) +
                    ((long)(bytes[2] & 255) << 40) +
                    ((long)(bytes[3] & 255) << 32) +
                    ((long)(bytes[4] & 255) << 24) +
                    ((bytes[5] & 255) << 16) +
                    ((bytes[6] & 255) << 8) +
                    ((bytes[7] & 255) << 0));
        }

        public long deserialize(byte[] bytes, int offset) {
            return (((long)bytes[offset + 0] << 56) +
                    ((long)(bytes[offset + 1] & 255) << 48) +
                    ((long)(bytes[offset + 2] & 255) << 40) +
                    ((long)(bytes[offset + 3] & 255) << 32) +
                    ((long)(bytes[offset + 4] & 255) << 24) +
                    ((bytes[offset + 5] & 255) << 16) +
                    ((bytes[offset + 6] & 255) << 8) +
                    ((bytes[offset + 7] & 255) << 0));
        }
    }

    /**
     * Writes only the significant bytes of a long, big-endian. The length is not stored, so the
     * caller must record it and pass it back to deserialize.
     */
    public static final class VarLongSerializer {

        public int bytesRequired(long v) {
            // Counts the bytes left after dropping whole leading zero bytes. For 300,
            // numberOfLeadingZeros is 55, 55 >> 3 is 6, and 8 - 6 gives 2 bytes. Zero needs 0
            // bytes, and any negative value needs 8.
            return 8 - (Long.numberOfLeadingZeros(v) >> 3);
        }

        public byte[] serialize(long v) {
            int bytes = bytesRequired(v);
            byte[] result = new byte[bytes];
            // Fills the array from the end backwards, taking the low byte each time, so 300
            // becomes {0x01, 0x2C}; an unsigned shift keeps negative values from looping on sign
            // bits.
            for (int i = bytes - 1; i >= 0; i--, v >>>= 8) {
                result[i] = (byte) v;
            }
            return result;
        }

        public int serialize(long v, byte[] array, int offset) {
            int bytes = bytesRequired(v);
            for (int i = offset + bytes - 1; i >= offset; i--, v >>>= 8) {
                array[i] = (byte) v;
            }
            // The return value is the encoded length the caller must keep to decode the value
            // later.
            return bytes;
        }

        public long deserialize(byte[] buffer) {
            return deserialize(buffer, 0, buffer.length);
        }

        public long deserialize(byte[] buffer, int offset, int length) {
            long result = 0;
            int n = offset + length;

            // Shifts in each byte as the new low byte, which reverses serialize. A length of 0
            // yields 0, matching the empty encoding of zero, and a length over 8 keeps only the
            // last eight bytes.
            for (int i = offset; i < n; i++) {
                result = result << 8;
                result = result | (buffer[i] & 0xffL);
            }

            return result;
        }

        public long deserialize(ByteBuffer buffer, int offset, int length) {
            long result = 0;
            int n = offset + length;

            for (int i = offset; i < n; i++) {
                result = result << 8;
                // Uses the absolute get(int), so the buffer's position is not changed.
                result = result | (((int)buffer.get(i)) & 0xffL);
            }
            return result;
        }
    }

    public static final class ShortSerializer {

        public byte[] serialize(short v) {
            byte[] aData = new byte[2];
            // Two-byte big-endian form, following the same layout and masking rules as
            // IntSerializer.
            aData[0] = (byte)(v >> 8);
            aData[1] = (byte)(v);
            return aData;
        }

        public void serialize(short v, byte[] theResult, int offset) {
            theResult[offset++] = (byte)(v >> 8);
            theResult[offset] = (byte)(v);
        }

        public short deserialize(byte[] bytes) {
            return (short) ((bytes[0]&0xff) << 8|(bytes[1]&0xff));
        }

        public short deserialize(byte[] bytes, int offset) {
            return (short) ((bytes[offset++]&0xff) << 8|(bytes[offset]&0xff));
        }
    }

    /**
     * The serializer instances below hold no per-call data, so one shared instance of each serves
     * every caller.
     */
    public static final IntSerializer INT = new IntSerializer();

    public static final LongSerializer LONG = new LongSerializer();

    public static final LittleEndianLongSerializer LITTLE_LONG = new LittleEndianLongSerializer();

    public static final UnsignedLongSerializer UNSIGNED_LONG = new UnsignedLongSerializer();

    public static final VarLongSerializer VAR_LONG = new VarLongSerializer();

    public static final ShortSerializer SHORT = new ShortSerializer();

    public static final ObjectSerializer<String> STRING = new ObjectSerializer<String>() {

        public byte[] serialize(String s) {
            // Encodes as UTF-8, so the byte count can exceed the character count for non-ASCII
            // text.
            return s.getBytes(Charsets.UTF_8);
        }

        public int serialize(String s, byte[] arr, int offset) {
            // Encodes into a temporary array and then copies it; the target needs room for the
            // full encoded length, not just s.length().
            byte[] aData = serialize(s);
            System.arraycopy(aData, 0, arr, offset, aData.length);
            return aData.length;
        }

        public String deserialize(byte[] bytes) {
            return new String(bytes, Charsets.UTF_8);
        }

        public String deserialize(byte[] bytes, int offset, int length) {
            return new String(bytes, offset, length, Charsets.UTF_8);
        }
    };

    public static final ObjectSerializer<IntArrayList> INT_ARRAY = new ObjectSerializer<IntArrayList>() {

        public byte[] serialize(IntArrayList a) {
            // Four bytes per element, laid out in list order by INT's big-endian form.
            byte[] results = new byte[a.size() * 4];
            serialize(a, results, 0);
            return results;
        }

        public int serialize(IntArrayList a, byte[] theResults, int offset) {
            for (IntCursor aCursor : a) {
                INT.serialize(aCursor.value, theResults, offset);
                offset += 4;
            }
            return a.size() * 4;
        }

        public IntArrayList deserialize(byte[] theBytes) {
            return deserialize(theBytes, 0, theBytes.length);
        }

        public IntArrayList deserialize(byte[] theBytes, int offset, int theLength) {
            // Integer division drops any trailing bytes that do not form a whole int, so a length
            // of 10 yields 2 values and ignores the last 2 bytes.
            int aLength = theLength / 4;
            IntArrayList aList = new IntArrayList();
            for (int i = 0; i < aLength; i++) {
                aList.add(INT.deserialize(theBytes, offset));
                offset += 4;
            }

            return aList;
        }
    };

    public static final ObjectSerializer<BitSet> BIT_SET = new ObjectSerializer<BitSet>() {

        // Bit i of the set maps to byte i / 8, most significant bit first, so bit 0 is 0x80 of the
        // first byte and bit 9 is 0x40 of the second.
        protected int[] BIT_MASK = new int[]{0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1};

        protected boolean isBitOn(final int i, final byte[] theResults) {
            return (theResults[i >> 3] & BIT_MASK[i & 7]) != 0;
        }

        protected void setBit(int i, byte[] theResults) {
            theResults[i >> 3] |= BIT_MASK[i & 7];
        }

        protected int bytesRequired(BitSet theSet) {
            // Uses length(), one past the highest set bit, rounded up to whole bytes: a highest
            // bit of 8 gives length 9, so (8 / 8) + 1 = 2 bytes. An empty set needs 0 bytes.
            return theSet.isEmpty() ? 0 : (((theSet.length() - 1) / 8) + 1);
        }

        public byte[] serialize(BitSet theSet) {
            byte[] result = new byte[bytesRequired(theSet)];
            _serialize(theSet, result, 0);
            return result;
        }

        public int serialize(BitSet theSet, byte[] arr, int offset) {
            int n = bytesRequired(theSet);
            _serialize(theSet, arr, offset);
            return n;
        }

        protected void _serialize(BitSet theSet, byte[] theResult, int offset) {
            // Converts the byte offset into a bit index so that setBit addresses the correct byte.
            offset *= 8;
            for (int i = 0; i < theSet.length(); i++) {
                if (theSet.get(i)) {
                    // Set bits are OR-ed in and clear bits are skipped, so the target bytes must
                    // already be zero, or stray ones will appear in the decoded set.
                    setBit(offset + i, theResult);
                }
            }
        }

        public BitSet deserialize(byte[] bytes) {
            return deserialize(bytes, 0, bytes.length);
        }

        public BitSet deserialize(byte[] theBuffer, int offset, int length) {

            offset *= 8;

            BitSet result = new BitSet();

            // Reads every bit in length bytes, but only sets the ones that are on, so trailing
            // zero bits do not change the decoded set's length().
            for (int i = 0; i < length * 8; i++) {

                if (isBitOn(offset + i, theBuffer)) {
                    result.set(i);
                }
            }

            return result;
        }
    };

    public static void main(String... args) throws Exception {
        // Round-trips 384 through the little-endian encoding and prints the decoded value.
        byte[] b = LITTLE_LONG.serialize(384L);

        System.out.println(LITTLE_LONG.deserialize(b));
    }
}
