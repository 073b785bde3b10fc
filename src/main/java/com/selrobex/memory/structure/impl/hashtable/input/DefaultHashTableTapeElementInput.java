/*
 * Wraps an element input so that, out of uniqueness mode, the tail at the end of the element is
 * hidden from lengths and bulk reads. The tail's kind is found from the element's last byte, and
 * the value count is read from the head tail. Positioned reads used for this save and restore the
 * delegate's position, so the caller's cursor stays put. Single-value reads and address, reset,
 * finish and cloneInput go straight to the delegate. setDelegate must come before any other call.
 */
package com.selrobex.memory.structure.impl.hashtable.input;

import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;

import java.io.IOException;

/**
 * A hash table view of another element input. Out of uniqueness mode the element ends with the
 * tail of the values of its key: a head value's tail is 25 bytes (next value address, last value
 * address, value count, sign byte 1), another value's 9 bytes (next value address, sign byte 0);
 * the view leaves the tail out.
 */
public final class DefaultHashTableTapeElementInput implements HashTableTapeElementInput {

    public static final int HEAD_TAIL_SIZE = 25;
    public static final int VALUE_TAIL_SIZE = 9;

    private TapeElementInput mDelegate;
    private boolean mUniquenessMode = true;
    private boolean mElementHeader;

    public void setDelegate(TapeElementInput theDelegate) {
        mDelegate = theDelegate;
    }

    public void setUniquenessMode(boolean theUniquenessMode) {
        mUniquenessMode = theUniquenessMode;
    }

    public void setElementHeader(boolean theElementHeader) {
        mElementHeader = theElementHeader;
    }

    private boolean isHead() {
        // The sign byte is the last byte of the full element, tail included, so this reads at the
        // delegate's length minus 1.
        return mDelegate.readByte(mDelegate.getElementLength() - 1) == 1;
    }

    private long tailSize() {
        // In uniqueness mode elements have no tail, so nothing is cut and the sign byte is never
        // read.
        if (mUniquenessMode) {
            return 0;
        }
        // The position is saved before isHead and put back after it, so working out the size does
        // not move the read cursor.
        final long aPosition = position();
        final long aTail = isHead() ? HEAD_TAIL_SIZE : VALUE_TAIL_SIZE;
        restore(aPosition);
        return aTail;
    }

    private void restore(long thePosition) {
        try {
            mDelegate.setPosition(thePosition);
        } catch (IOException theE) {
            throw new IllegalStateException(theE);
        }
    }

    private long position() {
        try {
            return mDelegate.getPosition();
        } catch (IOException theE) {
            throw new IllegalStateException(theE);
        }
    }

    @Override
    public long getSegmentElementsCount() {
        if (mUniquenessMode || !isHead()) {
            return 1L;
        }
        final long aPosition = position();
        // The count is the third field of the head tail, after two 8-byte addresses. For example,
        // a 40-byte element has 15 data bytes, the count at 40 - 25 + 16 = 31, and the sign byte
        // at 39.
        final long aCount = mDelegate.readLong(mDelegate.getElementLength() - HEAD_TAIL_SIZE + 2L * Long.BYTES);
        restore(aPosition);
        return aCount;
    }

    @Override
    public long getElementLength() {
        // This is the length seen by callers. A head of 40 bytes reads as 15, and a plain value of
        // 20 bytes reads as 11.
        return mDelegate.getElementLength() - tailSize();
    }

    @Override
    public long length() {
        return getElementLength();
    }

    @Override
    public long getPosition() throws IOException {
        return mDelegate.getPosition();
    }

    @Override
    public void setPosition(long thePosition) throws IOException {
        mDelegate.setPosition(thePosition);
    }

    @Override
    public int read(byte[] theData) {
        return read(theData, 0, theData.length);
    }

    @Override
    public int read(byte[] theData, int theOffset, int theLength) {
        // For example, with 15 visible bytes and the position at 10, a request for 8 bytes reads
        // 5, and the next request returns -1.
        final long aRemaining = getElementLength() - position();
        if (aRemaining <= 0) {
            // A zero-length request returns 0 even at the end, matching the usual InputStream
            // rules.
            return theLength == 0 ? 0 : -1;
        }
        try {
            return mDelegate.read(theData, theOffset, (int) Math.min(theLength, aRemaining));
        } catch (IOException theE) {
            throw new IllegalStateException(theE);
        }
    }

    @Override
    public int readNative(long theAddress, int theLength) throws IOException {
        // Capped at the visible length, so a native read does not go into the tail.
        return mDelegate.readNative(theAddress, (int) Math.min(theLength, getElementLength() - position()));
    }

    @Override
    public byte readByte() {
        return mDelegate.readByte();
    }

    @Override
    public short readShort() {
        return mDelegate.readShort();
    }

    @Override
    public int readInt() {
        return mDelegate.readInt();
    }

    @Override
    public int readVInt() {
        return mDelegate.readVInt();
    }

    @Override
    public long readLong() {
        return mDelegate.readLong();
    }

    @Override
    public long readVLong() {
        return mDelegate.readVLong();
    }

    @Override
    public float readFloat() {
        return mDelegate.readFloat();
    }

    @Override
    public double readDouble() {
        return mDelegate.readDouble();
    }

    @Override
    public String readString() {
        return mDelegate.readString();
    }

    @Override
    public byte readByte(long thePosition) {
        return mDelegate.readByte(thePosition);
    }

    @Override
    public int readInt(long thePosition) {
        return mDelegate.readInt(thePosition);
    }

    @Override
    public long readLong(long thePosition) {
        return mDelegate.readLong(thePosition);
    }

    @Override
    public long readBuffer(long[] theBuffer, long theDstOffset, long theLength) {
        return mDelegate.readBuffer(theBuffer, theDstOffset, Math.min(theLength, getElementLength() - position()));
    }

    @Override
    public long readBuffer(char[] theBuffer, long theDstOffset, long theLength) {
        return mDelegate.readBuffer(theBuffer, theDstOffset, Math.min(theLength, getElementLength() - position()));
    }

    @Override
    public int readBuffer(byte[] theBuffer, int theLength) {
        return readBuffer(theBuffer, 0, theLength);
    }

    @Override
    public int readBuffer(byte[] theBuffer, int theOffset, int theLength) {
        // At the end, read returns -1, and this turns it into 0 bytes read.
        return Math.max(read(theBuffer, theOffset, theLength), 0);
    }

    @Override
    public long address() {
        return mDelegate.address();
    }

    @Override
    public void reset() {
        mDelegate.reset();
    }

    @Override
    public void finish() {
        mDelegate.finish();
    }

    @Override
    public <T extends TapeElementInput> T cloneInput(TapeElementInputFactory<T> theTapeElementInputFactory) {
        // The clone is made by the delegate, so this view's uniqueness mode and tail cutting are
        // not carried over.
        return mDelegate.cloneInput(theTapeElementInputFactory);
    }
}
