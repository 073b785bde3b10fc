/*
 * Puts each byte of a record into a BufferMemoryAccessor over a byte array that starts empty, at
 * the position given.
 */
package com.selrobex.drasator.index.dictionary;

/**
 * Writes the window of a record into a byte array.
 */
final class HeapDataOutput extends BaseDataOutput {

	final BufferMemoryAccessor mBufferMemoryAccessor = new BufferMemoryAccessor(new byte[0]);

	@Override
	protected void put(final int thePosition, final byte theByte) {
		mBufferMemoryAccessor.putByte(thePosition, theByte);
	}
}
