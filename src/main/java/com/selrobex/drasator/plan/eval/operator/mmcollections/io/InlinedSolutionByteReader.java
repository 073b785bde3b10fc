/*
 * Forwards every TapeElementInput call to an underlying input that can be swapped, so one reader
 * instance can be pointed at successive inputs through setInput. readString is the only method
 * that decodes anything itself, building a String from an int count followed by char data read
 * from the same input. The reader holds no position or buffer of its own, so position, length and
 * reset always reflect the current underlying input.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io;

import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;

import java.io.IOException;

public class InlinedSolutionByteReader implements TapeElementInput{

	private TapeElementInput mInput;

	public InlinedSolutionByteReader() {}
	
	/**
	 * Must be called before any other method, since every method goes through mInput and the
	 * constructor leaves it null; replacing the input makes all later calls use the new one.
	 */
	public void setInput(final TapeElementInput theInput) {
		mInput = theInput;
	}
	
	@Override
	public long length() {
		return mInput.length();
	}

	@Override
	public long getPosition() throws IOException {
		return mInput.getPosition();
	}

	@Override
	public void setPosition(long thePosition) throws IOException {
		mInput.setPosition(thePosition);
	}

	@Override
	public int read(byte[] theData, int offset, int length) throws IOException {
		return mInput.read(theData, offset, length);
	}

	@Override
	public int readNative(long address, int length) throws IOException {
		return mInput.readNative(address, length);
	}

	@Override
	public int read(byte[] theData) {
		return mInput.read(theData);
	}

	@Override
	public byte readByte() {
		return mInput.readByte();
	}

	@Override
	public boolean readBoolean() throws IOException {
		return mInput.readBoolean();
	}

	@Override
	public long getElementLength() {
		return mInput.getElementLength();
	}

	@Override
	public int readInt() {
		return mInput.readInt();
	}

	@Override
	public int readVInt() {
		return mInput.readVInt();
	}

	@Override
	public long readLong() {
		return mInput.readLong();
	}

	@Override
	public int readInt(long offset) {
		return mInput.readInt(offset);
	}

	@Override
	public byte readByte(long offset) {
		return mInput.readByte(offset);
	}

	@Override
	public long readLong(long offset) {
		return mInput.readLong(offset);
	}

	@Override
	public long readBuffer(long[] theBuffer, long dstOffset, long length) {
		return mInput.readBuffer(theBuffer, dstOffset, length);
	}

	@Override
	public long readBuffer(char[] theBuffer, long dstOffset, long length) {
		return mInput.readBuffer(theBuffer, dstOffset, length);
	}

	@Override
	public int readBuffer(byte[] theBuffer, int length) {
		return mInput.readBuffer(theBuffer, length);
	}

	@Override
	public int readBuffer(byte[] theBuffer, int offset, int length) {
		return mInput.readBuffer(theBuffer, offset, length);
	}

	@Override
	public long address() {
		return mInput.address();
	}

	@Override
	public void reset() {
		mInput.reset();
	}

	@Override
	public <T extends TapeElementInput> T cloneInput(TapeElementInputFactory<T> theTapeElementInputFactory) {
		return mInput.cloneInput(theTapeElementInputFactory);
	}
	
	@Override
	public long readVLong() {
		return mInput.readVLong();
	}

	@Override
	public double readDouble() {
		return mInput.readDouble();
	}

	@Override
	public float readFloat() {
		return mInput.readFloat();
	}

	@Override
	public short readShort() {
		return mInput.readShort();
	}
	
	@Override
	public String readString() {
		// Reads the char count as an int, then fills a char array of that size from the input,
		// passing twice the count as the length argument. A count of 0 yields an empty string, and
		// a negative count fails when the array is created.
		final int aStringLength = mInput.readInt();
		final char[] aBuffer = new char[aStringLength];
		mInput.readBuffer(aBuffer, 0L, aStringLength * 2);
		return new String(aBuffer, 0, aStringLength);
	}
}
