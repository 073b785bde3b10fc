/*
 * Reads and writes a hash page through its buffer. read fills the buffer and restores the entry
 * count and byte count from the header, and write refreshes the header from the fields before it
 * stores the buffer.
 */
package com.selrobex.drasator.dht.impl;

import java.io.IOException;

/**
 * A hash page whose entries lie one after the other in a native buffer of the size of the page. The buffer starts
 * with a header: the address of the overflow page (int), the number of entries (short) and the number of bytes in use
 * (short).
 */
abstract class SequentialHashPage extends HashPage {

	/**
	 * The buffer holding the page, allocated when the page is first used and kept while the page is pooled
	 */
	protected NativeBuffer buffer;

	SequentialHashPage(final PagedDiskHashTable theTable) {
		super(theTable);
	}

	@Override
	public void reset(final int theAddress) throws IOException {
		super.reset(theAddress);
		if (buffer == null) {
			// Taken from the table's pool only on the first reset; later resets keep the same
			// buffer.
			buffer = dht.buffers.allocate();
		}
	}

	/**
	 * Restore the number of bytes in use read from the header
	 */
	protected abstract void setByteCount(short theByteCount);

	@Override
	public int read(final HashPageIO theIO) throws IOException {
		theIO.read(address, buffer);
		entryCount = buffer.getShort(4);
		setByteCount(buffer.getShort(6));
		// A page just read equals its stored copy, so it is no longer modified.
		setModified(false);
		// 0 when the page has no overflow page, as write stores it.
		return buffer.getInt(0);
	}

	@Override
	public void write(final HashPageIO theIO) throws IOException {
		buffer.putInt(0, overflow == null ? 0 : overflow.address());
		buffer.putShort(4, (short) entryCount);
		buffer.putShort(6, byteCount());
		theIO.write(address, buffer);
		setModified(false);
	}

	@Override
	public void dispose() {
		if (buffer != null) {
			dht.buffers.release(buffer);
			buffer = null;
		}
	}
}
