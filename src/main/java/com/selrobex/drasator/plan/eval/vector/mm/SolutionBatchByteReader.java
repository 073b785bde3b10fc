/*
 * Holds one row of a SolutionBatch as a long array with one slot per variable, and exposes that
 * row as a byte stream through ByteReader. setBatch caches the batch's columns and selection.
 * serializeRow or serializeRowIndex then copies one row into the buffer and resets the position,
 * and the read methods stream it out at 8 bytes per variable in mVariables order. deserializeRow
 * goes the other way: it fills the buffer from another reader and writes it into the cached
 * columns, so setBatch must be called first in either direction.
 */
package com.selrobex.drasator.plan.eval.vector.mm;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.selrobex.memory.memoryblock.UnsafeByteArrayMemoryAccessor;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.eval.vector.SolutionBatchUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Encodes a {@link SolutionBatch} into a byte array.
 *
 */
public final class SolutionBatchByteReader implements ByteReader {

    /**
     * Whether the system in big endian mode
     */
    private static final boolean sBigEndian = ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN;
    /**
     * The variables to encode, in order
     */
    private final int[] mVariables;
    /**
     * Cache of column arrays for mVariables in selection
     */
    private final long[][] mColumns;
    /**
     * The current buffer being serialized / deserialized into
     */
    private final long[] mBuffer;
    /**
     * The cached current selection
     */
    private short[] mSelection;
    /**
     * The cached current selection length
     */
    private short mSelectionLen;
    /**
     * The current offset in the row.
     */
    private long mPosition;

    /**
     * Create a reader that assumes when serializing row indexes /
     * ids, that they are directly mapping to a previously
     * registered Batch (we are not checking the selection).
     *
     */
    public static SolutionBatchByteReader allKeys(Set<Integer> theVariables) {
        return new SolutionBatchByteReader(SolutionBatchUtils.toVariableArray(theVariables));
    }

    /**
     * Creates a reader for a multi-key.
     * @param keyVars the variables for the key.
     * @param allKeys all variables that will be serialized
     */
    public static SolutionBatchByteReader multiKey(Set<Integer> keyVars, Set<Integer> allKeys) {
        // The union equals allKeys only when every key variable is already in allKeys; this is
        // checked only when assertions are enabled.
        assert Sets.union(keyVars, allKeys).equals(allKeys) : "All keys must be the union";
        Set<Integer> nonKeys = Sets.difference(allKeys, keyVars);

        // Key variables come first, sorted among themselves, and the remaining variables follow,
        // also sorted; e.g. keyVars {5,2} and allKeys {1,2,5,7} give [2,5,1,7], so the key bytes
        // lead each row.
        int[] vars = new int[allKeys.size()];
        int i = 0;
        for (int var : keyVars) {
            vars[i++] = var;
        }
        Arrays.sort(vars, 0, i);

        int j = i;
        for (int var : nonKeys) {
            vars[j++] = var;
        }
        Arrays.sort(vars, i, j);
        return new SolutionBatchByteReader(vars);
    }

    private SolutionBatchByteReader(int[] theVariables) {
        mVariables = theVariables;
        // Empty placeholders until setBatch replaces each entry with a real column.
        mColumns = new long[mVariables.length][0];
        mBuffer = new long[mVariables.length];
    }

    public void setBatch(SolutionBatch batch) {
        int i = 0;
        for (int var : mVariables) {
            // mColumns[i] is the column for mVariables[i], which keeps it aligned with mBuffer[i]
            // and with the byte offset i*8.
            mColumns[i++] = batch.getROColumn(var);
        }
        mSelection = batch.getROSelection();
        mSelectionLen = batch.size();
    }

    /**
     * The index addresses the column arrays directly, with no selection lookup.
     */
    public void serializeRowIndex(int idx) {
        copyRow(idx);
    }

    public void serializeRow(short row) {
        // Only the upper bound is checked; row is a position in the selection, and it is mapped to
        // the actual column row.
        Preconditions.checkState(row < mSelectionLen, "row exceeds selection length");
        copyRow(mSelection[row]);
    }

    private void copyRow(int row) {
        // Resetting the position makes the next read start at the first variable of the new row.
        mPosition = 0;
        for (int i = 0; i < mBuffer.length; i++) {
                mBuffer[i] = mColumns[i][row];
        }
    }

    public long getColumnOffset(int variable) {
        for(int i = 0; i < mVariables.length; i++) {
            if (mVariables[i] == variable) {
                // Each variable takes 8 bytes, so with [2,5,1,7] variable 1 is at byte offset 16.
                return ((long) i) * 8;
            }
        }

        throw new IllegalArgumentException("Variable is not part of the set");
    }

    /**
     * Row length in bytes is 8 per variable, e.g. 32 for four variables.
     */
    @Override public long length() {
        return ((long) mColumns.length) * 8;
    }

    @Override
    public long getPosition() throws IOException {
        return mPosition;
    }

    @Override
    public void setPosition(long thePosition) throws IOException {
        // The alignment rule is enforced only when assertions are enabled.
        assert Utilities.modPowerOfTwo(thePosition, 8) == 0 : "unsupported for non aligned longs";
        mPosition = thePosition;
    }

    @Override
    public int read(byte[] theData) throws IOException {
        return read(theData, 0, theData.length);
    }


    @Override
    public int read(byte[] theData, int offset, int theLength) throws IOException {
        // The copy is capped at the bytes remaining in the row, and the position advances by the
        // number of bytes copied.
        if (UnsafeUtil.UNSAFE_AVAILABLE) {
            // The copy is capped at the bytes left; e.g. with length 24 and position 16, a request
            // for 20 copies 8.
            final int toCopy = (int) Math.min(theLength, length() - mPosition);
            UnsafeByteArrayMemoryAccessor.copyFromLongArray(mBuffer, (int) mPosition, theData, offset, toCopy);
            mPosition += toCopy;
            return toCopy;
        } else {
            // Without Unsafe, the byte-wise path below handles any position, including one inside
            // a long.
            return writeToResource(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, theData, offset, theLength);
        }
    }

    @Override
    public int readNative(long address, int length) throws IOException {
        final int toCopy = (int) Math.min(length, length() - mPosition);
        SystemMemoryAccessor.NATIVE_MEMORY.copyFromLongArray(mBuffer, (int) mPosition, address, toCopy);
        mPosition += toCopy;
        return toCopy;
    }


    @Override
    public long readBuffer(long[] theBuffer, long theOffset, long theLength) {
        // All three values are byte counts and must be multiples of 8; otherwise the method throws
        // instead of splitting longs.
        if (Utilities.modPowerOfTwo(mPosition, 8) == 0
            && Utilities.modPowerOfTwo(theOffset, 8) == 0
            && Utilities.modPowerOfTwo(theLength, 8) == 0) {
            // A shift by 3 turns byte counts into long indices; e.g. position 8, offset 16 and
            // length 16 copy mBuffer[1..2] into theBuffer[2..3].
            int varIndex = Utilities.divideLongPowerOfTwoAsInt(mPosition, 3);
            final int off = Utilities.divideLongPowerOfTwoAsInt(theOffset, 3);
            final int maxLen = Utilities.divideLongPowerOfTwoAsInt(theLength, 3);
            System.arraycopy(mBuffer, varIndex, theBuffer,
                             off, maxLen);
            mPosition += theLength;
            return theLength;
        }
        else {
            throw new UnsupportedOperationException("unsupported for non aligned longs");
        }
    }

    private <R> int writeToResource(ByteAccessor<R> theStrategy, R
        theResource, final long theOffset, final int theLength) {
        // Writes in three phases: the rest of the long the position falls in, then whole longs,
        // then a leading slice of the next long. E.g. length 24, position 12 and theLength 14 cap
        // the copy at 12: 4 bytes from mBuffer[1], then all of mBuffer[2], with no tail.
        final int aLengthToCopy = (int) Math.min(theLength, length() - mPosition);
        int aLength = aLengthToCopy;
        long aOffset = theOffset;
        if (aLength == 0) {
            return aLength;
        }
        int aLastIndex = Utilities.divideLongPowerOfTwoAsInt(mPosition, 3);
        int aBytesOffset = (int) (Utilities.modPowerOfTwo(mPosition, 8));

        // aBytesOffset is the byte offset within the current long, so this is the number of bytes
        // left in it, limited by the request.
        int aRemainingBytesToWrite = Math.min(8 - aBytesOffset, theLength);

        if (aRemainingBytesToWrite < 8) {
            ByteOrderUtil.writeLong(theStrategy, theResource, aOffset, aBytesOffset, mBuffer[aLastIndex],
                                    aRemainingBytesToWrite, sBigEndian);
            aLength -= aRemainingBytesToWrite;
            // The request ended inside the first long, so only those bytes are counted.
            if (aLength <= 0) {
                mPosition += aRemainingBytesToWrite;
                return aRemainingBytesToWrite;
            }
            aLastIndex += 1;
            aOffset += aRemainingBytesToWrite;
        }

        // Whole longs left after the partial head; the head has moved aOffset and aLastIndex to
        // the next long boundary.
        int aLongCount =
            Utilities.divideIntPowerOfTwoAsInt(aLength, 3); // divide by 8

        for (int i = 0; i < aLongCount; ++i) {
            ByteOrderUtil.writeLong(theStrategy,
                                    theResource,
                                    aOffset + Utilities.multiplyIntPowerOfTwoAsLong(i, 3),
                                    mBuffer[aLastIndex + i],
                                    sBigEndian);
        }

        // Any remainder below 8 is written from the start of the next long in the buffer.
        aRemainingBytesToWrite = Utilities.modPowerOfTwo(aLength, 8);
        if (aRemainingBytesToWrite != 0) {
            ByteOrderUtil.writeLong(theStrategy,
                                    theResource,
                                    aOffset + Utilities.multiplyIntPowerOfTwoAsLong(aLongCount, 3),
                                    0,
                                    mBuffer[aLastIndex + aLongCount],
                                    aRemainingBytesToWrite,
                                    sBigEndian);
        }

        // The position advances by the capped count computed at the start, not by the caller's
        // requested length.
        mPosition += aLengthToCopy;
        return aLengthToCopy;
    }

    @Override
    public byte readByte() throws IOException {
        // Only whole-long reads are supported; reads of other primitive types all throw.
        throw new UnsupportedOperationException("readByte() is unsupported");
    }

    @Override
    public int readInt() throws IOException {
        throw new UnsupportedOperationException("readInt is unsupported");
    }

    @Override
    public int readVInt() throws IOException {
        throw new UnsupportedOperationException("readVInt is unsupported");
    }

    @Override
    public long readLong() throws IOException {
        assert Utilities.modPowerOfTwo(mPosition, 8) == 0 : "unsupported for " +
                                                  "non aligned long positions";
        // Dividing the byte position by 8 gives the variable index.
        int varIndex = (int) (mPosition >> 3);
        long value = mBuffer[varIndex];
        mPosition += 8;
        return value;
    }

    @Override
    public long readVLong() throws IOException {
        throw new UnsupportedOperationException("readVLong is " +
                                                "unsupported");
    }

    @Override
    public double readDouble() throws IOException {
        throw new UnsupportedOperationException("readDouble is " +
                                                "unsupported");
    }

    @Override
    public float readFloat() throws IOException {
        throw new UnsupportedOperationException("readFloat is " +
                                                "unsupported");
    }

    @Override
    public String readString() throws IOException {
        throw new UnsupportedOperationException("readString is " +
                                                "unsupported");
    }

    @Override
    public short readShort() throws IOException {
        throw new UnsupportedOperationException("readShort is " +
                                                "unsupported");
    }

    public void deserializeRow(int theRowIdx, ByteReader reader) throws IOException {
        // Reads one full row of 8 bytes per variable into mBuffer, then writes each value into the
        // columns cached by setBatch at theRowIdx.
        reader.readBuffer(mBuffer, 0, ((long) mBuffer.length) << 3);
        for (int i = 0; i < mColumns.length; ++i) {
            mColumns[i][theRowIdx] = mBuffer[i];
        }
    }
}
