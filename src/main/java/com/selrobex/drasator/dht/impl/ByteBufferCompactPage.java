/*
 * Stores a hash page's variable-length entries back to back in its native buffer. New entries are
 * appended at the byte count, and gaps are closed on removal; a factory makes these pages for a
 * table.
 */
package com.selrobex.drasator.dht.impl;

import java.util.Iterator;

import com.selrobex.drasator.dht.EntryCursor;

/**
 * A compact page in a native buffer: each entry is its packed lengths (one byte), its key and its value.
 */
final class ByteBufferCompactPage extends CompactPage {

	/**
	 * Keys may vary in length (-1), and a page takes exactly its page size in memory.
	 */
	static final HashPage.Factory FACTORY = new HashPage.Factory() {
		@Override
		public int keyLength() {
			return -1;
		}

		@Override
		public int pageSizeInMemory(final int thePageSize) {
			return thePageSize;
		}

		@Override
		public HashPage create(final PagedDiskHashTable theTable) {
			return new ByteBufferCompactPage(theTable);
		}

		@Override
		public String toString() {
			return "CompactPage";
		}
	};

	ByteBufferCompactPage(final PagedDiskHashTable theTable) {
		super(theTable);
	}

	@Override
	protected void setByteCount(final short theByteCount) {
		// Restores the append position from the page header after a read.
		offset = theByteCount;
	}

	@Override
	protected void append(final EntryCursor theEntry) {
		int aPosition = offset;
		// The length byte goes first and the position moves past it, so the key starts one byte
		// after the entry.
		buffer.put(aPosition++, entryLength(theEntry));
		final byte[] aKey = theEntry.key();
		buffer.put(aPosition, aKey, 0, aKey.length);
		aPosition += aKey.length;
		final byte[] aValue = theEntry.value();
		buffer.put(aPosition, aValue, 0, aValue.length);

		offset = (short) (offset + entrySize(theEntry));
		entryCount++;
		setModified(true);
	}

	@Override
	void remove(final int thePosition) {
		final byte aLength = buffer.get(thePosition);
		final int aSize = ENTRY_OVERHEAD_SIZE + keyLength(aLength) + valueLength(aLength);
		final int aNext = thePosition + aSize;
		// Shifts every later byte down over the entry: an entry of 10 bytes at 20, with 50 bytes
		// in use, moves 20 bytes from 30 to 20 and leaves 40 in use.
		buffer.move(aNext, thePosition, offset - aNext);

		offset = (short) (offset - aSize);
		entryCount--;
		setModified(true);
	}

	@Override
	public Iterator<EntryCursor> iterator() {
		return new RangeEntryIterator<ByteBufferCompactPage, RangeEntry>(this, new RangeEntry()) {
			@Override
			protected void setEntryData(final ByteBufferCompactPage thePage) {
				entry.buffer = thePage.buffer;
			}

			@Override
			protected byte getEntryLength(final ByteBufferCompactPage thePage, final int thePosition) {
				return thePage.buffer.get(thePosition);
			}
		};
	}
}
