/*
 * Serializes values into one fixed-size array, checking for room before every write. Every write
 * goes through ensure. If a value does not fit, the writer is flagged overflowed, nothing is
 * written and the position stays put, so a later, smaller write can still fit. Callers check
 * isOverflowed after a batch and can rewind with setPosition, which also clears the flag.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.drasator.starrocks.batches.BatchByteWriter;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.memoryblock.ByteArrayMemoryAccessor;
import com.selrobex.memory.memoryblock.UnsafeByteArrayMemoryAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes fixed-width values into a byte array of a fixed size, as {@link ByteArrayReader} reads them: variable-length
 * values take their full width. {@link #writeLongB(long)} writes big-endian longs for keys that must sort like the
 * numbers. Writing past the end of the array sets the writer {@link #isOverflowed() overflowed} and is dropped.
 */
public class ByteArrayWriter implements BatchByteWriter {

	private final byte[] mBytes;

	private final MemoryAccessor mAccessor;

	/**
	 * The next byte to write; a write that fails ensure never advances it.
	 */
	private int mPosition = 0;

	/**
	 * Set by any write that did not fit; only setPosition clears it.
	 */
	private boolean mOverflowed = false;

	public ByteArrayWriter(final int theSize) {
		mBytes = new byte[theSize];
		// Uses the unsafe accessor when UnsafeUtil reports it available, and the plain array
		// accessor otherwise.
		mAccessor = UnsafeUtil.UNSAFE_AVAILABLE
		            ? new UnsafeByteArrayMemoryAccessor(mBytes)
		            : new ByteArrayMemoryAccessor(mBytes);
	}

	/**
	 * @return the array written to (all of it, whatever was written)
	 */
	public byte[] asArray() {
		return mBytes;
	}

	/**
	 * @return whether there is room for the given number of bytes; if not the writer is marked overflowed
	 */
	private boolean ensure(final int theLength) {
		// Compares against the full array size. With 10 bytes at position 4, a long (4 + 8 = 12)
		// fails and an int (4 + 4 = 8) fits.
		if (mPosition + theLength > mBytes.length) {
			mOverflowed = true;
			return false;
		}
		return true;
	}

	/**
	 * Writes a long in big-endian order
	 */
	@Override
	public void writeLongB(final long theValue) {
		if (ensure(Long.BYTES)) {
			// Bypasses the accessor and writes most significant byte first. For example, 258 gives
			// bytes 0, 0, 0, 0, 0, 0, 1, 2.
			for (int i = Long.BYTES - 1; i >= 0; i--) {
				mBytes[mPosition++] = (byte) (theValue >>> (i * 8));
			}
		}
	}

	/**
	 * @return the size of the array
	 */
	@Override
	public long length() {
		// The capacity, not the number of bytes written; getPosition gives the end of the written
		// bytes.
		return mBytes.length;
	}

	@Override
	public long getPosition() {
		return mPosition;
	}

	@Override
	public void setPosition(final long thePosition) {
		// Narrowed to int because the array is int-indexed. Rewinding also clears the overflow
		// flag, so the caller can retry.
		mPosition = (int) thePosition;
		mOverflowed = false;
	}

	@Override
	public boolean isOverflowed() {
		return mOverflowed;
	}

	@Override
	public void write(final byte[] theData) throws IOException {
		write(theData, 0, theData.length);
	}

	@Override
	public void write(final byte[] theData, final int theOffset, final int theLength) throws IOException {
		// All or nothing: an array that does not fit writes no bytes.
		if (ensure(theLength)) {
			System.arraycopy(theData, theOffset, mBytes, mPosition, theLength);
			mPosition += theLength;
		}
	}

	@Override
	public void writeByte(final byte theValue) throws IOException {
		if (ensure(1)) {
			mAccessor.putByte(mPosition, theValue);
			mPosition += 1;
		}
	}

	@Override
	public void writeShort(final short theValue) throws IOException {
		if (ensure(Short.BYTES)) {
			mAccessor.putShort(mPosition, theValue);
			mPosition += Short.BYTES;
		}
	}

	@Override
	public void writeChar(final char theValue) throws IOException {
		if (ensure(Character.BYTES)) {
			mAccessor.putChar(mPosition, theValue);
			mPosition += Character.BYTES;
		}
	}

	@Override
	public void writeInt(final int theValue) throws IOException {
		if (ensure(Integer.BYTES)) {
			mAccessor.putInt(mPosition, theValue);
			mPosition += Integer.BYTES;
		}
	}

	/**
	 * Fixed width, as {@link ByteArrayReader#readVInt()} reads it
	 */
	@Override
	public void writeVInt(final int theValue) throws IOException {
		writeInt(theValue);
	}

	@Override
	public void writeLong(final long theValue) throws IOException {
		if (ensure(Long.BYTES)) {
			mAccessor.putLong(mPosition, theValue);
			mPosition += Long.BYTES;
		}
	}

	/**
	 * Fixed width, as {@link ByteArrayReader#readVLong()} reads it
	 */
	@Override
	public void writeVLong(final long theValue) throws IOException {
		writeLong(theValue);
	}

	@Override
	public void writeFloat(final float theValue) throws IOException {
		if (ensure(Float.BYTES)) {
			mAccessor.putFloat(mPosition, theValue);
			mPosition += Float.BYTES;
		}
	}

	@Override
	public void writeDouble(final double theValue) throws IOException {
		if (ensure(Double.BYTES)) {
			mAccessor.putDouble(mPosition, theValue);
			mPosition += Double.BYTES;
		}
	}

	/**
	 * A 4-byte length followed by the UTF-8 bytes, as {@link ByteArrayReader#readString()} reads it
	 */
	@Override
	public void writeString(final String theValue) throws IOException {
		// The length and the bytes are checked separately. If the length fits but the bytes do
		// not, the length stays written and the writer is flagged overflowed.
		final byte[] aBytes = theValue.getBytes(StandardCharsets.UTF_8);
		writeInt(aBytes.length);
		write(aBytes);
	}

	/**
	 * The offset into the array and the length are in bytes
	 */
	@Override
	public void writeBuffer(final long[] theData, final int theOffset, final int theLength) throws IOException {
		// Turns the byte offset and length into long indexes and drops any remainder. For example,
		// offset 16 and length 20 write theData[2] and theData[3].
		final int aFirst = theOffset / Long.BYTES;
		for (int i = aFirst; i < aFirst + theLength / Long.BYTES; i++) {
			writeLong(theData[i]);
		}
	}
}
