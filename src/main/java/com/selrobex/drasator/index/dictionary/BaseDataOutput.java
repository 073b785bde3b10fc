/*
 * Every DataOutput method leads into emit one byte at a time, so skipping and limiting apply alike
 * to all types. Multi-byte values are first laid out in an eight-byte scratch array, then emitted
 * from it. Subclasses supply only put, and reset readies an instance for another window. No method
 * throws IOException.
 */
package com.selrobex.drasator.index.dictionary;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.selrobex.common.io.ByteReader;

/**
 * Writes a serialized record into a window of a target: the first {@link #mSkippedBytes} bytes of the record are
 * skipped (they were handed out before), then at most {@link #mWriteLimit} bytes are written from
 * {@link #mPosition} on, counted in {@link #mWrittenBytes}; the rest of the record is dropped. Numbers are written in
 * the native byte order, as the records are read back from memory.
 */
abstract class BaseDataOutput implements DataOutput {

	/**
	 * Where the next byte is written in the target
	 */
	int mPosition;

	/**
	 * The number of bytes written (by a {@link CalculateDataOutput}, counted)
	 */
	int mWrittenBytes;

	/**
	 * The most bytes to write
	 */
	int mWriteLimit;

	/**
	 * The number of bytes of the record still to skip
	 */
	int mSkippedBytes;

	/**
	 * Eight bytes, enough for the widest value written, a long or a double.
	 */
	private final byte[] mScratch = new byte[Long.BYTES];

	/**
	 * Lays out numbers in the byte order of the memory the records are read from
	 */
	private final BufferMemoryAccessor mScratchAccessor = new BufferMemoryAccessor(mScratch);

	/**
	 * Put the byte at the position of the target
	 */
	protected abstract void put(int thePosition, byte theByte);

	/**
	 * Zeroes the limit as well, so until a new limit is set every byte written is dropped.
	 */
	void reset() {
		mPosition = 0;
		mWrittenBytes = 0;
		mWriteLimit = 0;
		mSkippedBytes = 0;
	}

	private void emit(final byte theByte) {
		// Skipping comes before writing: with skip 3 and limit 4, a 10-byte record puts bytes 3 to
		// 6 from mPosition onward and drops bytes 7 to 9.
		if (mSkippedBytes > 0) {
			mSkippedBytes--;
		}
		else if (mWrittenBytes < mWriteLimit) {
			put(mPosition++, theByte);
			mWrittenBytes++;
		}
	}

	private void emitScratch(final int theLength) {
		for (int i = 0; i < theLength; i++) {
			emit(mScratch[i]);
		}
	}

	/**
	 * Write the bytes of the longs of the array
	 *
	 * @param theOffset the offset of the first long to write
	 * @param theLength the number of bytes to write
	 */
	void copyFromLongArray(final long[] theArray, final int theOffset, final int theLength) {
		// theLength counts bytes, not longs, and the last long is cut short when theLength is not
		// a multiple of eight; 12 bytes from offset 2 emit all of long 2 and the first four bytes
		// of long 3.
		int aRemaining = theLength;
		for (int i = theOffset; aRemaining > 0; i++) {
			mScratchAccessor.putLong(0, theArray[i]);
			emitScratch(Math.min(Long.BYTES, aRemaining));
			aRemaining -= Long.BYTES;
		}
	}

	/**
	 * Write the bytes of the reader, from its position to its end. A failing reader is reported as
	 * an {@link java.io.UncheckedIOException}, since callers write into memory and declare no I/O errors.
	 */
	void read(final ByteReader theReader) {
		try {
			// Starts at the reader's current position, so bytes before it are not written.
			final long aLength = theReader.length();
			for (long i = theReader.getPosition(); i < aLength; i++) {
				emit(theReader.readByte());
			}
		}
		catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	@Override
	public void write(final int theByte) {
		emit((byte) theByte);
	}

	@Override
	public void write(final byte[] theBytes) {
		write(theBytes, 0, theBytes.length);
	}

	@Override
	public void write(final byte[] theBytes, final int theOffset, final int theLength) {
		// Bytes go out one at a time so a window boundary can fall inside the array.
		for (int i = theOffset; i < theOffset + theLength; i++) {
			emit(theBytes[i]);
		}
	}

	@Override
	public void writeBoolean(final boolean theValue) {
		emit((byte) (theValue ? 1 : 0));
	}

	@Override
	public void writeByte(final int theValue) {
		emit((byte) theValue);
	}

	@Override
	public void writeShort(final int theValue) {
		mScratchAccessor.putShort(0, (short) theValue);
		emitScratch(Short.BYTES);
	}

	@Override
	public void writeChar(final int theValue) {
		mScratchAccessor.putChar(0, (char) theValue);
		emitScratch(Character.BYTES);
	}

	@Override
	public void writeInt(final int theValue) {
		mScratchAccessor.putInt(0, theValue);
		emitScratch(Integer.BYTES);
	}

	@Override
	public void writeLong(final long theValue) {
		mScratchAccessor.putLong(0, theValue);
		emitScratch(Long.BYTES);
	}

	@Override
	public void writeFloat(final float theValue) {
		mScratchAccessor.putFloat(0, theValue);
		emitScratch(Float.BYTES);
	}

	@Override
	public void writeDouble(final double theValue) {
		mScratchAccessor.putDouble(0, theValue);
		emitScratch(Double.BYTES);
	}

	@Override
	public void writeBytes(final String theValue) {
		// Keeps only the low eight bits of each char, so chars above 255 lose their high byte.
		for (int i = 0; i < theValue.length(); i++) {
			emit((byte) theValue.charAt(i));
		}
	}

	@Override
	public void writeChars(final String theValue) {
		for (int i = 0; i < theValue.length(); i++) {
			// Each char goes through writeChar as two bytes in native order, not the big-endian
			// order of DataOutputStream.
			writeChar(theValue.charAt(i));
		}
	}

	/**
	 * The length of the UTF-8 bytes as a short, then the bytes
	 */
	@Override
	public void writeUTF(final String theValue) {
		// Writes standard UTF-8, not modified UTF-8; for example, "é" becomes the short 2 followed
		// by its two bytes. The length is cast to a short, so a length above 65535 is written
		// truncated.
		final byte[] aBytes = theValue.getBytes(StandardCharsets.UTF_8);
		writeShort(aBytes.length);
		write(aBytes);
	}
}
