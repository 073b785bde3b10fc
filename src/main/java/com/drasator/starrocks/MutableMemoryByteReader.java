/*
 * Reads primitives from a slice of a byte array, and setBytes lets one reader be reused for other
 * slices. mPosition is an absolute index into the array, while getPosition and setPosition work
 * relative to the slice start. Multi-byte values are decoded through ByteOrderUtil in the
 * platform's native byte order, after which the cursor moves on by the value's width.
 */
package com.drasator.starrocks;

import com.selrobex.common.io.impl.AbstractByteReader;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.byteaccessors.ByteArrayAccessor;

import java.io.IOException;

/**
 * A memory reader which is serviced by a byte[]. This reader uses {@link com.selrobex.memory.accessor.MemoryAccessor}
 * when reading longs, doubles, etc.
 */
public final class MutableMemoryByteReader extends AbstractByteReader {
    /**
     * Slice start in mBytes; mPosition is measured from the array start, not from here.
     */
    private int mOffset;
    private int mLength;
    private int mPosition;

    /**
     * Null until setBytes runs, so any read before then throws NullPointerException.
     */
    private byte[] mBytes;

    /**
     * Constructs an empty ByteReader
     */
    public MutableMemoryByteReader() {
    }

    public byte readByte() {
        // Checked only against the array bounds, not against mLength, so reads can run past the
        // slice.
        return mBytes[mPosition++];
    }

    public long readLong()
      throws IOException {
        // IS_SYSTEM_BIG_ENDIAN picks the native order, so bytes written in the other order decode
        // to different values.
        final long aValue = ByteOrderUtil.readLong(ByteArrayAccessor.INSTANCE,
                                                   mBytes,
                                                   mPosition,
                                                   ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        // Moves past the eight bytes just read; each reader below moves by its own width (4 for
        // int and float, 2 for short).
        mPosition += 8;
        return aValue;
    }

    public long readVLong()
      throws IOException {
        // Reads a fixed eight bytes, the same as readLong.
        return readLong();
    }

    public int readInt()
      throws IOException {
        final int aValue = ByteOrderUtil.readInt(ByteArrayAccessor.INSTANCE,
                                                 mBytes,
                                                 mPosition,
                                                 ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        mPosition += 4;
        return aValue;
    }

    public int readVInt()
      throws IOException {
        // Reads a fixed four bytes, the same as readInt.
        return readInt();
    }

    public double readDouble()
      throws IOException {
        final double aValue = ByteOrderUtil.readDouble(ByteArrayAccessor.INSTANCE,
                                                       mBytes,
                                                       mPosition,
                                                       ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        mPosition += 8;
        return aValue;
    }

    public float readFloat()
      throws IOException {
        final float aValue = ByteOrderUtil.readFloat(ByteArrayAccessor.INSTANCE,
                                                     mBytes,
                                                     mPosition,
                                                     ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        mPosition += 4;
        return aValue;
    }

    public short readShort()
      throws IOException {
        final short aValue = ByteOrderUtil.readShort(ByteArrayAccessor.INSTANCE,
                                                     mBytes,
                                                     mPosition,
                                                     ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        mPosition += 2;
        return aValue;
    }

    @Override
    public void setPosition(final long thePosition) {
        // Converts a slice-relative position to an array index: with offset 16, setPosition(4)
        // sets mPosition to 20 and getPosition then returns 4.
        mPosition = (int) thePosition + mOffset;
    }

    @Override
    public long getPosition() {
        return mPosition - mOffset;
    }

    @Override
    public long length() {
        return mLength;
    }

    /**
     * Must be called before any read. It rebinds the reader to a new slice without copying the
     * array.
     */
    public void setBytes(final byte[] theBytes,
                         final int theOffset,
                         final int theLength) {
        // Puts the cursor at the slice start, so getPosition returns 0 right after this call.
        mPosition = theOffset;
        mBytes = theBytes;
        mOffset = theOffset;
        mLength = theLength;
    }
}
