package com.selrobex.memory.structure.impl.array.iterator;

import com.selrobex.common.io.impl.AbstractByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.selrobex.memory.util.Utilities;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reader of one element's bytes, copied out of memory or the spill file. Multi-byte values are
 * read in the system byte order, the order they were written to the blocks in.
 */
final class ElementReader extends AbstractByteReader {

    private byte[] mBytes = new byte[64];
    private int mLength;
    private int mPosition;

    /**
     * @return a buffer of at least theLength bytes that the element is copied into
     */
    byte[] prepare(int theLength) {
        if (mBytes.length < theLength) {
            mBytes = Arrays.copyOf(mBytes, Math.max(theLength, mBytes.length * 2));
        }
        mLength = theLength;
        mPosition = 0;
        return mBytes;
    }

    private int checkRemaining(int theBytes) throws IOException {
        if (mPosition + theBytes > mLength) {
            throw new EOFException();
        }
        final int aPosition = mPosition;
        mPosition += theBytes;
        return aPosition;
    }

    @Override
    public byte readByte() throws IOException {
        return mBytes[checkRemaining(1)];
    }

    @Override
    public int read(byte[] theData, int theOffset, int theLength) throws IOException {
        final int aCount = Math.min(theLength, mLength - mPosition);
        if (aCount <= 0) {
            return theLength == 0 ? 0 : -1;
        }
        System.arraycopy(mBytes, mPosition, theData, theOffset, aCount);
        mPosition += aCount;
        return aCount;
    }

    @Override
    public int readNative(long theAddress, int theLength) throws IOException {
        final int aCount = Math.min(theLength, mLength - mPosition);
        SystemMemoryAccessor.NATIVE_MEMORY.copyFromByteArray(mBytes, mPosition, theAddress, aCount);
        mPosition += aCount;
        return aCount;
    }

    @Override
    public long readBuffer(long[] theBuffer, long theOffset, long theLength) throws IOException {
        final int aCount = (int) Math.min(theLength, mLength - mPosition);
        Utilities.readFromResource(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, theBuffer, theOffset, aCount, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        mPosition += aCount;
        return aCount;
    }

    @Override
    public long readLong() throws IOException {
        return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, checkRemaining(Long.BYTES), ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public int readInt() throws IOException {
        return ByteOrderUtil.readInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, checkRemaining(Integer.BYTES), ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public short readShort() throws IOException {
        return ByteOrderUtil.readShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, checkRemaining(Short.BYTES), ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public long getPosition() {
        return mPosition;
    }

    @Override
    public void setPosition(long thePosition) {
        mPosition = (int) thePosition;
    }

    @Override
    public long length() {
        return mLength;
    }
}
