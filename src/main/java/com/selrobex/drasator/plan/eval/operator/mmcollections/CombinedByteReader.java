/*
 * Joins a source reader and the first bytes of a memory accessor into one byte stream for a
 * record. Each typed read tries the source, then the accessor, and otherwise takes the straddling
 * path. The combined position is mPosition: it is refreshed from the source reader while it lies
 * before the source end, and the read methods advance it after that end. For each record, call
 * setSourceByteReader, then setPosition, then the reads.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.io.IOException;

/**
 * Reads a record made of the bytes of a source reader followed by the first bytes of a memory
 * accessor (e.g. a solution followed by the partial results of its aggregates), as one reader.
 * Positions run from 0 to the source length plus the accessor length. Values read entirely from one
 * part are read by that part; values straddling the two parts are assembled byte by byte in native
 * order, the order in which both parts hold their multi-byte values. Variable-length values and
 * strings can only be read from the source part.
 * <p>
 * The source is set with {@link #setSourceByteReader} before reading; the instance is reused for
 * one record after another and is not thread safe.
 */
public final class CombinedByteReader implements ByteReader {

	private final MemoryAccessor mAccessor;

	private final int mAccessorLength;

	private ByteReader mSource;

	/**
	 * Cached at setSourceByteReader, so the boundary checks do not query the source on every read.
	 */
	private long mSourceLength;

	/**
	 * The position in the accessor part, meaningful when the source is exhausted.
	 */
	private long mPosition;

	public CombinedByteReader(final MemoryAccessor theAccessor, final int theAccessorLength) {
		mAccessor = theAccessor;
		mAccessorLength = theAccessorLength;
	}

	/**
	 * Sets the reader of the first part; the position must be set afterwards.
	 */
	public void setSourceByteReader(final ByteReader theSource) throws IOException {
		mSource = theSource;
		mSourceLength = theSource.length();
	}

	@Override
	public long length() {
		return mSourceLength + mAccessorLength;
	}

	@Override
	public long getPosition() throws IOException {
		return mPosition < mSourceLength ? mSource.getPosition() : mPosition;
	}

	@Override
	public void setPosition(final long thePosition) throws IOException {
		mPosition = thePosition;
		// At or before the source end the source reader is moved too, because reads in that range
		// go through it; past the end only mPosition is used.
		if (thePosition <= mSourceLength) {
			mSource.setPosition(thePosition);
		}
	}

	/**
	 * Synchronizes the combined position with the source position while reading the source part.
	 */
	private long position() throws IOException {
		if (mPosition < mSourceLength) {
			// Once mPosition reaches the source end it is no longer refreshed, so the increments
			// done by the read methods carry it through the accessor part.
			mPosition = mSource.getPosition();
		}
		return mPosition;
	}

	/**
	 * Whether the next {@code theBytes} bytes are all in the source part.
	 */
	private boolean inSource(final int theBytes) throws IOException {
		return position() + theBytes <= mSourceLength;
	}

	/**
	 * Whether the next {@code theBytes} bytes are all in the accessor part, the offset of which is
	 * returned, or -1.
	 */
	private long accessorOffset(final int theBytes) throws IOException {
		final long aPosition = position();
		if (aPosition >= mSourceLength) {
			final long aOffset = aPosition - mSourceLength;
			// Reading past the combined end throws: with a 10-byte source and an 8-byte accessor,
			// a readInt at position 16 fails because 20 > 18.
			if (aOffset + theBytes > mAccessorLength) {
				throw new IOException("Read past the end: " + (aPosition + theBytes) + " > " + length());
			}
			return aOffset;
		}
		return -1;
	}

	@Override
	public byte readByte() throws IOException {
		if (inSource(1)) {
			// The increment is needed for the last source byte: with a 10-byte source, reading at
			// 9 leaves mPosition at 10, and from there position() stops syncing.
			mPosition++;
			return mSource.readByte();
		}
		// When inSource(1) fails, the position is at or past the source end, so this returns an
		// offset or throws, never -1.
		final long aOffset = accessorOffset(1);
		mPosition++;
		return mAccessor.getByte(aOffset);
	}

	/**
	 * Reads a value of the given number of bytes straddling the parts, in native order.
	 */
	private long readStraddling(final int theBytes) throws IOException {
		long aResult = 0;
		for (int i = 0; i < theBytes; i++) {
			final long aByte = readByte() & 0xFFL;
			// Assembles in the same byte order that both parts use for whole values; on
			// little-endian the bytes 0x01 then 0x02 give the short 0x0201.
			if (ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN) {
				aResult = (aResult << 8) | aByte;
			}
			else {
				aResult |= aByte << (8 * i);
			}
		}
		return aResult;
	}

	@Override
	public short readShort() throws IOException {
		if (inSource(Short.BYTES)) {
			mPosition += Short.BYTES;
			return mSource.readShort();
		}
		final long aOffset = accessorOffset(Short.BYTES);
		if (aOffset >= 0) {
			mPosition += Short.BYTES;
			return mAccessor.getShort(aOffset);
		}
		// Reached only when the value starts in the source and ends in the accessor; a readInt at
		// 8 with a 10-byte source takes two bytes from each part.
		return (short) readStraddling(Short.BYTES);
	}

	@Override
	public int readInt() throws IOException {
		if (inSource(Integer.BYTES)) {
			mPosition += Integer.BYTES;
			return mSource.readInt();
		}
		final long aOffset = accessorOffset(Integer.BYTES);
		if (aOffset >= 0) {
			mPosition += Integer.BYTES;
			return mAccessor.getInt(aOffset);
		}
		return (int) readStraddling(Integer.BYTES);
	}

	@Override
	public long readLong() throws IOException {
		if (inSource(Long.BYTES)) {
			mPosition += Long.BYTES;
			return mSource.readLong();
		}
		final long aOffset = accessorOffset(Long.BYTES);
		if (aOffset >= 0) {
			mPosition += Long.BYTES;
			return mAccessor.getLong(aOffset);
		}
		return readStraddling(Long.BYTES);
	}

	@Override
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	@Override
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	@Override
	public int readVInt() throws IOException {
		checkInSource("variable-length int");
		final int aResult = mSource.readVInt();
		// The size of a variable-length value is not known in advance, so the position is resynced
		// from the source after the read.
		position();
		return aResult;
	}

	@Override
	public long readVLong() throws IOException {
		checkInSource("variable-length long");
		final long aResult = mSource.readVLong();
		position();
		return aResult;
	}

	@Override
	public String readString() throws IOException {
		checkInSource("string");
		final String aResult = mSource.readString();
		position();
		return aResult;
	}

	private void checkInSource(final String theWhat) throws IOException {
		if (position() >= mSourceLength) {
			throw new UnsupportedOperationException("Cannot read a " + theWhat + " from the accessor part");
		}
	}

	@Override
	public int read(final byte[] theData, final int theOffset, final int theLength) throws IOException {
		final int aLength = (int) Math.min(theLength, length() - position());
		int aRead = 0;
		// the source part, in one go
		final int aFromSource = (int) Math.max(0, Math.min(aLength, mSourceLength - position()));
		if (aFromSource > 0) {
			int aDone = 0;
			while (aDone < aFromSource) {
				aDone += mSource.read(theData, theOffset + aDone, aFromSource - aDone);
			}
			mPosition += aFromSource;
			aRead = aFromSource;
		}
		// the accessor part
		final int aFromAccessor = aLength - aRead;
		if (aFromAccessor > 0) {
			mAccessor.copyToByteArray(mPosition - mSourceLength, theData, theOffset + aRead, aFromAccessor);
			mPosition += aFromAccessor;
			aRead += aFromAccessor;
		}
		return aRead;
	}
}
