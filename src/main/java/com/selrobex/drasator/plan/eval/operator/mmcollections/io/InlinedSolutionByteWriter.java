/*
 * Wraps a replaceable byte writer and passes every operation through unchanged except strings. A
 * string is written as an int count of UTF-16 chars followed by each char, the same layout that
 * BytewiseStringUtils reads back with readInt and then one readShort per char.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

/**
 * Forwards every call to the current source writer, except {@link #writeString} which writes the
 * format read by {@link InlinedSolutionByteReader#readString()}: an int count of chars followed by
 * the chars, two bytes each. {@link #setSourceWriter} must be called before any write.
 */
public class InlinedSolutionByteWriter implements ByteWriter {

	/**
	 * Null until setSourceWriter is called, so any earlier call fails with a NullPointerException.
	 */
	private ByteWriter mWriter;

	public InlinedSolutionByteWriter() {
	}

	/**
	 * Replacing the writer lets one instance be reused; position and length are those of the new
	 * writer.
	 */
	public void setSourceWriter(final ByteWriter theWriter) {
		// Only the reference changes; the previous writer is neither flushed nor closed here.
		mWriter = theWriter;
	}

	@Override
	public long length() throws IOException {
		return mWriter.length();
	}

	@Override
	public long getPosition() throws IOException {
		return mWriter.getPosition();
	}

	@Override
	public void setPosition(final long thePosition) throws IOException {
		mWriter.setPosition(thePosition);
	}

	@Override
	public boolean isOverflowed() {
		return mWriter.isOverflowed();
	}

	@Override
	public void write(final byte[] theData) throws IOException {
		mWriter.write(theData);
	}

	@Override
	public void write(final byte[] theData, final int theOffset, final int theLength) throws IOException {
		mWriter.write(theData, theOffset, theLength);
	}

	@Override
	public void writeByte(final byte theValue) throws IOException {
		mWriter.writeByte(theValue);
	}

	@Override
	public void writeShort(final short theValue) throws IOException {
		mWriter.writeShort(theValue);
	}

	@Override
	public void writeChar(final char theValue) throws IOException {
		mWriter.writeChar(theValue);
	}

	@Override
	public void writeInt(final int theValue) throws IOException {
		mWriter.writeInt(theValue);
	}

	@Override
	public void writeVInt(final int theValue) throws IOException {
		mWriter.writeVInt(theValue);
	}

	@Override
	public void writeLong(final long theValue) throws IOException {
		mWriter.writeLong(theValue);
	}

	@Override
	public void writeVLong(final long theValue) throws IOException {
		mWriter.writeVLong(theValue);
	}

	@Override
	public void writeFloat(final float theValue) throws IOException {
		mWriter.writeFloat(theValue);
	}

	@Override
	public void writeDouble(final double theValue) throws IOException {
		mWriter.writeDouble(theValue);
	}

	@Override
	public void writeString(final String theValue) throws IOException {
		// String.length counts UTF-16 code units, so a char outside the basic plane is counted and
		// written as two chars.
		final int aLength = theValue.length();
		// The count comes first so a reader knows how many chars to take and can skip them without
		// decoding; "ab" becomes writeInt(2), writeChar('a'), writeChar('b').
		mWriter.writeInt(aLength);
		for (int i = 0; i < aLength; i++) {
			mWriter.writeChar(theValue.charAt(i));
		}
	}

	@Override
	public void writeBuffer(final long[] theData, final int theOffset, final int theLength) throws IOException {
		mWriter.writeBuffer(theData, theOffset, theLength);
	}
}
