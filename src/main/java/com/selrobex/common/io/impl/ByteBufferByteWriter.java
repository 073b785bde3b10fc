/*
 * Writes values into a fixed ByteBuffer. When space runs out, it records the overflow in a flag
 * and skips the write instead of letting the buffer throw. Every write checks the needed size
 * first and puts the data only if no overflow has been seen, so callers test isOverflowed
 * afterwards to learn whether data was dropped.
 */
package com.selrobex.common.io.impl;

import java.nio.ByteBuffer;

import shadow.com.google.common.google.common.primitives.Ints;

public class ByteBufferByteWriter extends AbstractByteWriter {

    protected ByteBuffer mBuffer;

    /**
     * Nothing in this class clears the flag, so after one write overflows, every later write is
     * skipped even if it would fit.
     */
    protected boolean mOverflow = false;

    public ByteBufferByteWriter(ByteBuffer theBuffer) {
        mBuffer = theBuffer;

        // Writing starts at the buffer's beginning whatever position the buffer arrived with.
        // length reports the limit, not the number of bytes written.
        mBuffer.position(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOverflowed() {
        return mOverflow;
    }

    protected void checkOverflow(final int theLength) {
        // A write that would end exactly at the limit still fits. For example,
        // position 4, limit 8 and writeInt gives 8 > 8, which is false.
        if (mBuffer.position() + theLength > mBuffer.limit()) {
            mOverflow = true;
        }
    }

    @Override
    public long length() {
        return mBuffer.limit();
    }

    @Override
    public long getPosition() {
        return mBuffer.position();
    }

    @Override
    public void setPosition(long thePosition) {
        // Moving the position does not reset the overflow flag.
        mBuffer.position(Ints.checkedCast(thePosition));
    }

    @Override
    public void write(final byte[] theData) {
        checkOverflow(theData.length);

        if (!mOverflow) {
            mBuffer.put(theData, 0, theData.length);
        }
    }

    @Override
    public void writeByte(byte theValue) {
        checkOverflow(1);

        if (!mOverflow) {
            mBuffer.put(theValue);
        }
    }

    @Override
    public void write(byte[] theData, int theOffset, int theLength) {
        checkOverflow(theLength);

        if (!mOverflow) {
            mBuffer.put(theData, theOffset, theLength);
        }
    }

    @Override
    public void writeDouble(double theValue) {
        checkOverflow(8);

        if (!mOverflow) {
            mBuffer.putDouble(theValue);
        }
    }

    @Override
    public void writeFloat(float theValue) {
        checkOverflow(4);

        if (!mOverflow) {
            mBuffer.putFloat(theValue);
        }
    }

    @Override
    public void writeLong(long i) {
        checkOverflow(8);

        if (!mOverflow) {
            mBuffer.putLong(i);
        }
    }

    @Override
    public void writeShort(short theShort) {
        checkOverflow(2);

        if (!mOverflow) {
            mBuffer.putShort(theShort);
        }
    }

    @Override
    public void writeInt(int i) {
        checkOverflow(4);

        if (!mOverflow) {
            mBuffer.putInt(i);
        }
    }

}
