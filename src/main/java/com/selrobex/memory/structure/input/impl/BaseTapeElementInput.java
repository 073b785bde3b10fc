/*
 * Implements every read of an element input on top of one primitive, copy(position, array, offset,
 * length), which subclasses supply for their storage. A position field tracks the next byte.
 * Fixed-size values go through a bounds check and a small scratch array, then are decoded in the
 * system byte order. Bulk reads are clipped to the bytes left in the element. Subclasses set
 * mLength and mPosition when they are initialised; the base never sets mLength itself, and dispose
 * zeroes both fields.
 */
package com.selrobex.memory.structure.input.impl;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;

import java.io.EOFException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * An element input over bytes that subclasses fetch by position (0 .. element length - 1).
 * Multi-byte values are read in the system byte order, the order the elements are written in.
 */
public abstract class BaseTapeElementInput implements TapeElementInput, Disposable {

    /**
     * Scratch space for one fixed-size value; eight bytes fit the largest, a long.
     */
    private final byte[] mValue = new byte[Long.BYTES];
    /**
     * The element's byte count, set by the subclass's init; positions 0 to mLength - 1 are
     * readable.
     */
    protected long mLength;
    /**
     * The next byte to read. setPosition and the positional reads accept any value; only the reads
     * check it against mLength.
     */
    protected long mPosition;

    /**
     * Copies theLength bytes at thePosition of the element.
     */
    protected abstract void copy(long thePosition, byte[] theData, int theOffset, int theLength);

    /**
     * Checks the whole value before copying, so a failed read leaves the position unchanged. With
     * mLength 6 and mPosition 4, readInt asks for 8 > 6 bytes and throws without moving.
     */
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
    public long address() {
        return -1L;
    }

    @Override
    public void reset() {
        mPosition = 0;
    }

    @Override
    public byte readByte() {
        fetch(1);
        return mValue[0];
    }

    @Override
    public int read(byte[] theData) {
        return read(theData, 0, theData.length);
    }

    @Override
    public int read(byte[] theData, int theOffset, int theLength) {
        // The count is clipped to the bytes left. With 10 left and theLength 64, aCount is 10. If
        // the position is past the end, aCount is negative and the read reports -1.
        final int aCount = (int) Math.min(theLength, mLength - mPosition);
        if (aCount <= 0) {
            // A request for zero bytes returns 0 even at the end; any other request at the end
            // returns -1, as InputStream.read does.
            return theLength == 0 ? 0 : -1;
        }
        copy(mPosition, theData, theOffset, aCount);
        mPosition += aCount;
        return aCount;
    }

    @Override
    public int readNative(long theAddress, int theLength) {
        // Copies through a temporary heap array, clipped to the bytes left. The Math.max keeps the
        // array size at 0 when the position is past the end.
        final byte[] aBytes = new byte[(int) Math.max(0, Math.min(theLength, mLength - mPosition))];
        read(aBytes, 0, aBytes.length);
        SystemMemoryAccessor.NATIVE_MEMORY.copyFromByteArray(aBytes, 0, theAddress, aBytes.length);
        return aBytes.length;
    }

    @Override
    public short readShort() {
        fetch(Short.BYTES);
        return ByteOrderUtil.readShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mValue, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public int readInt() {
        fetch(Integer.BYTES);
        return ByteOrderUtil.readInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mValue, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public long readLong() {
        fetch(Long.BYTES);
        return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mValue, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    /**
     * Not variable length: four bytes, as the data areas write it.
     */
    @Override
    public int readVInt() {
        return readInt();
    }

    /**
     * Not variable length: eight bytes, as the data areas write it.
     */
    @Override
    public long readVLong() {
        return readLong();
    }

    @Override
    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * A string is an int count of UTF-8 bytes, then the bytes.
     */
    @Override
    public String readString() {
        // The int count is read first through fetch, so a count that runs past the element makes
        // the short read throw rather than return a partial string.
        final byte[] aBytes = new byte[readInt()];
        if (read(aBytes, 0, aBytes.length) != aBytes.length) {
            throw new UncheckedIOException(new EOFException("Read past the end of the element"));
        }
        return new String(aBytes, StandardCharsets.UTF_8);
    }

    @Override
    public byte readByte(long thePosition) {
        // Sets the position directly, with no bounds check of its own; the following readByte does
        // the check.
        mPosition = thePosition;
        return readByte();
    }

    @Override
    public int readInt(long thePosition) {
        mPosition = thePosition;
        return readInt();
    }

    @Override
    public long readLong(long thePosition) {
        mPosition = thePosition;
        return readLong();
    }

    @Override
    public long readBuffer(long[] theBuffer, long theDstOffset, long theLength) {
        // Only the bytes that remain are read into the temporary array, and the helper is given
        // that clipped count, not theLength.
        final byte[] aBytes = new byte[(int) Math.max(0, Math.min(theLength, mLength - mPosition))];
        read(aBytes, 0, aBytes.length);
        return Utilities.readFromResource(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aBytes, 0, theBuffer, theDstOffset, aBytes.length,
                                          ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public long readBuffer(char[] theBuffer, long theDstOffset, long theLength) {
        final byte[] aBytes = new byte[(int) Math.max(0, Math.min(theLength, mLength - mPosition))];
        read(aBytes, 0, aBytes.length);
        return Utilities.readFromResource(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aBytes, 0, theBuffer, theDstOffset, aBytes.length,
                                          ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public int readBuffer(byte[] theBuffer, int theLength) {
        return readBuffer(theBuffer, 0, theLength);
    }

    @Override
    public int readBuffer(byte[] theBuffer, int theOffset, int theLength) {
        // Maps the -1 end-of-element result of read to 0, so this method never returns a negative
        // count.
        return Math.max(read(theBuffer, theOffset, theLength), 0);
    }

    @Override
    public void dispose() {
        // Only the base state is cleared here; subclasses that override dispose call this and then
        // drop their own source reference.
        mLength = 0;
        mPosition = 0;
    }
}
