package com.selrobex.common.io.mem;

import com.selrobex.common.io.impl.AbstractByteWriter;
import com.selrobex.common.primitives.Serializers;

import java.io.IOException;
import java.util.Arrays;

import shadow.com.google.common.google.common.primitives.Ints;

/**
 * A ByteWriter that stores data in memory.  By default, if the data size exceeds what the initial allocation was for, the capacity will
 * increase exponentially.
 *
 *
 */
public class MemoryByteWriter extends AbstractByteWriter {

	/**
	 * The stored bytes
	 */
	protected byte[] bytes;

	/**
	 * The current position
	 */
	protected int position;

	/**
	 * Create a new MemoryByteWriter with an initial capacity of 10
	 */
	public MemoryByteWriter() {
		this(10);
	}

	/**
	 * Create a new MemoryByteWriter with an initial capacity of {@code theInitialCapacity}
	 *
	 * @param theInitialCapacity
	 *            the initial capacity
	 */
	public MemoryByteWriter(int theInitialCapacity) {
		bytes = new byte[theInitialCapacity];
		position = 0;
	}

	/**
	 * Increment the position by {@code theDelta}.
	 *
	 * @param theDelta
	 *            the delta
	 * @return the value of the position before the increment
	 */
	protected int incrementPosition(int theDelta) {
		// Returns the old position so the caller writes at the reserved slot, after the array has
		// been grown if needed.
		int aPos = position;
		int aLength = bytes.length;

		position += theDelta;

		// if we are writing past the bounds of our array, we need to potentially create a new byte array
		if (position > aLength) {
			// grow by roughly half, or to the required position if that is larger
			int aNewLength = Math.max((aLength * 3)/2 + 1, position);

			// Example: capacity 10 and position 11 gives a new capacity of (10 * 3) / 2 + 1 = 16.
			// This replaces the array, so a reference taken from getArray() before growth no
			// longer sees new writes.
			bytes = Arrays.copyOf(bytes, aNewLength);
		}

		return aPos;
	}

	@Override
	public void writeByte(byte b) {
		int pos = incrementPosition(1);
		bytes[pos] = b;
	}

	@Override
	public void writeShort(short theShort) throws IOException {
		int pos = incrementPosition(2);
		Serializers.SHORT.serialize(theShort, bytes, pos);
	}

	@Override
	public void writeInt(int i) throws IOException {
		int pos = incrementPosition(4);
		Serializers.INT.serialize(i, bytes, pos);
	}

	@Override
	public void writeLong(long i) throws IOException {
		int pos = incrementPosition(8);
		Serializers.LONG.serialize(i, bytes, pos);
	}

	@Override
	public void writeVInt(int i) throws IOException {
		// Reserves 5 bytes, the most a 32-bit value takes at 7 bits per byte. Position is then set
		// back to the real end, so unused reserved bytes are overwritten by the next write.
		// Example: 300 is written as 0xAC 0x02.
		int pos = incrementPosition(5);

		while((i & ~0x7F) != 0) {
			bytes[pos++] = (byte)((i & 0x7f) | 0x80);
			// Unsigned shift, so a negative value always takes all 5 bytes instead of looping
			// forever.
			i >>>= 7;
		}
		bytes[pos++] = (byte)i;
		position = pos;
	}

	@Override
	public void writeVLong(long i) throws IOException {
		// Reserves 10 bytes, the most a 64-bit value takes at 7 bits per byte.
		int pos = incrementPosition(10);

		while((i & ~0x7F) != 0) {
			bytes[pos++] = (byte)((i & 0x7f) | 0x80);
			i >>>= 7;
		}
		bytes[pos++] = (byte)i;
		position = pos;
	}

	@Override
	public long length() throws IOException {
		// This is the allocated capacity, not the number of bytes written; getPosition() gives the
		// written count.
		return bytes.length;
	}

	@Override
	public void setPosition(long thePosition) throws IOException {
		// Guava throws IllegalArgumentException for values outside the int range. Moving past the
		// end does not allocate; the next write grows the array.
		position = Ints.checkedCast(thePosition);
	}

	@Override
	public long getPosition() {
		return position;
	}

	/**
	 * Returns the data of this MemoryByteWriter
	 *
	 * @return the data
	 */
	public byte[] toArray() {
		// A new array holding only the bytes before the current position.
		return Arrays.copyOfRange(bytes, 0, position);
	}

	/**
	 * Return the internal byte array.
	 *
	 * see {@link MemoryByteWriter#toArray()} for the "correct" behavior
	 *
	 * @return the internal byte array
	 */
	public byte[] getArray() {
		// May be longer than the written data; only the first getPosition() bytes are meaningful.
		return bytes;
	}
}
