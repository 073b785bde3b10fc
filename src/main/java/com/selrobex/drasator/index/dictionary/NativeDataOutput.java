/*
 * Puts each byte handed to put into a BufferNativeMemoryAccessor at the given position, so records
 * land in native memory.
 */
package com.selrobex.drasator.index.dictionary;

/**
 * Writes the window of a record into native memory.
 */
final class NativeDataOutput extends BaseDataOutput {

	final BufferNativeMemoryAccessor mBufferMemoryAccessor = new BufferNativeMemoryAccessor();

	@Override
	protected void put(final int thePosition, final byte theByte) {
		mBufferMemoryAccessor.putByte(thePosition, theByte);
	}
}
