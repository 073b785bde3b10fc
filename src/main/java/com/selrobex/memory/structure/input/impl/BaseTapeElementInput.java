package com.selrobex.memory.structure.input.impl;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.io.impl.AbstractByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.structure.input.TapeElementInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * An element input over bytes that subclasses fetch by position (0 .. element length - 1).
 * Multi-byte values are read in the system byte order, the order the elements are written in.
 */
abstract class BaseTapeElementInput extends AbstractByteReader implements TapeElementInput, Disposable {

    private final byte[] mValue = new byte[Long.BYTES];
    protected long mLength;
    protected long mPosition;

    /**
     * Copies theLength bytes at thePosition of the element.
     */
    protected abstract void copy(long thePosition, byte[] theData, int theOffset, int theLength);

    private void fetch(int theBytes) {
        if (mPosition + theBytes > mLength) {
            throw new UncheckedIOException(new EOFException("Read past the end of the element"));
        }
        copy(mPosition, mValue, 0, theBytes);
        mPosition += theBytes;
    }

    @Override
    public long getElementLength() {
        return mLength;
    }

    @Override
    public long length() {
        return mLength;
    }

    @Override
    public long getPosition() {
        return mPosition;
    }

    @Override
    public void setPosition(long thePosition) {
        mPosition = thePosition;
    }

    @Override
    public byte readByte() {
        fetch(1);
        return mValue[0];
    }

    @Override
    public int read(byte[] theData, int theOffset, int theLength) {
        final int aCount = (int) Math.min(theLength, mLength - mPosition);
        if (aCount <= 0) {
            return theLength == 0 ? 0 : -1;
        }
        copy(mPosition, theData, theOffset, aCount);
        mPosition += aCount;
        return aCount;
    }

    @Override
    public long readLong() {
        fetch(Long.BYTES);
        return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mValue, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public int readInt() {
        fetch(Integer.BYTES);
        return ByteOrderUtil.readInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mValue, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public short readShort() {
        fetch(Short.BYTES);
        return ByteOrderUtil.readShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mValue, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public void dispose() {
        mLength = 0;
        mPosition = 0;
    }
}
