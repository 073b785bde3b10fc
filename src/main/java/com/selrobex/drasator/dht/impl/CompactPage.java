package com.selrobex.drasator.dht.impl;

import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.dht.EntryCursor;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A compact page contains entries which, both keys and values are byte sequences of limited lengths, implying that entry information can be
 * packed in one byte.
 */
abstract class CompactPage extends SequentialHashPage {

	/**
	 * Entry information regarding key length, value length for an entry
	 */

	protected static final int ENTRY_OVERHEAD_SIZE = 1;

	/**
	 * Reserved header size for page information
	 */
	protected static final int RESERVED_SIZE = 8;

	/**
	 * The number of bytes currently used in the page
	 */
	protected short offset;

	CompactPage(PagedDiskHashTable dht) {
		super(dht);
	}

	@Override
	public void reset(int address) throws IOException {
		super.reset(address);
		// The offset starts just past the reserved header, so an empty page reports byteCount 8
		// and freeSize of pageSize minus 8.
		this.offset = RESERVED_SIZE;
	}

	@Override
	public CompactPage overflow() {
		return (CompactPage) this.overflow;
	}

	final int pageSize() {
		return dht.pageSize;
	}

	int freeSize() {
		return pageSize() - offset;
	}

	/**
	 * Returns the size of the provided entry
	 *
	 * @param e an entry
	 * @return size in bytes of the entry
	 */
	int entrySize(EntryCursor e) {
		return e.entryLength() + ENTRY_OVERHEAD_SIZE;
	}

	@Override
	public boolean entryFits(EntryCursor e) {
		// The check is strict, so an entry that would end exactly at the page end is rejected. For
		// example, with pageSize 4096 and offset 4090, an entry with 5 data bytes needs 6 and does
		// not fit.
		return (offset + entrySize(e)) < pageSize();
	}

	@Override
	public short byteCount() {
		return offset;
	}

	/**
	 * Returns entry length information with key length in the upper 4 bits and value length in the lower 4 bits.
	 *
	 * @param e an entry
	 * @return packed entry length
	 */
	byte entryLength(EntryCursor e) {
		// Key length goes in the high nibble and value length in the low nibble, so key 3 and
		// value 5 give 0x35. This is correct only while both lengths stay below 16, which
		// entryValid requires.
		return (byte) ((e.keyLength() << 4) | e.valueLength());
	}

	/**
	 * Returns the key length from the given packed entry length.
	 *
	 * @param entryLength packed entry length
	 * @return key length in bytes
	 */
	int keyLength(byte entryLength) {
		// The byte is sign-extended to int, so masking must come before the shift. For 0x95 this
		// gives 9 rather than a negative number.
		return (entryLength & 0XF0) >> 4;
	}

	/**
	 * Returns the value length from the given packed entry length.
	 *
	 * @param entryLength packed entry length
	 * @return value length in bytes
	 */
	int valueLength(byte entryLength) {
		return entryLength & 0X0F;
	}

	@Override
	boolean entryValid(EntryCursor entry) {
		// Each length must fit in the 4 bits that the packed entry-length byte gives it.
		return entry.keyLength() < 16 && entry.valueLength() < 16;
	}

	abstract void remove(int position) throws IOException;

	@Override
	String debugString(EntryCursor entry) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		sb.append(Serializers.VAR_LONG.deserialize(entry.key()));
		sb.append("->");
		sb.append(Serializers.VAR_LONG.deserialize(entry.value()));
		sb.append(']');

		return sb.toString();
	}

	@Override
	public String debugString() {
		return String.format("Page: %d %s Size: %d%s Free: %d Offset: %d ID: %d OverflowID: %d", address,
		                     (!isOverflow()) ? "" : "(O)", entryCount, (overflow != null) ? "+" : "", freeSize(), offset, hashCode(),
		                     (overflow == null) ? 0 : overflow.address());
	}

	/**
	 * An entry iterator over a compact page and its overflow pages
	 *
	 * @param <P> CompactPage type
	 * @param <E> RangeEntry type
	 */
	abstract class RangeEntryIterator<P extends CompactPage, E extends RangeEntry> implements Iterator<EntryCursor> {

		private int index;

		private int nextOffset;

		private boolean canDelete;

		private P currPage;

		protected E entry;

		RangeEntryIterator(P page, E entry) {
			this.entry = entry;
			setPage(page);
		}

		protected abstract void setEntryData(P page);

		protected abstract byte getEntryLength(P page, int position);

		private void setPage(P page) {
			setEntryData(page);
			this.currPage = page;
			index = 0;
			nextOffset = RESERVED_SIZE;
			canDelete = false;
		}

		@Override
		public boolean hasNext() {
			return index < currPage.entryCount || currPage.overflow != null;
		}

		@Override
		public EntryCursor next() {

			// Once this page's entries are used up, iteration moves to the overflow page and
			// starts again at its first entry, just after the header.
			if (index == currPage.entryCount) {
				if (currPage.overflow == null) {
					throw new NoSuchElementException();
				}
				else {
					setPage((P) currPage.overflow());
				}
			}

			// Entries lie back to back as [length byte][key][value]. The post-increment steps past
			// the length byte, so the key starts at the new nextOffset.
			final byte entryLength = getEntryLength(currPage, nextOffset++);
			entry.keyOffset = nextOffset;
			entry.keyLength = keyLength(entryLength);
			entry.valueOffset = nextOffset + entry.keyLength;
			entry.valueLength = valueLength(entryLength);
			nextOffset = entry.valueOffset + entry.valueLength;
			index++;
			canDelete = true;
			return entry;
		}

		@Override
		public void remove() {
			if (!canDelete) {
				throw new NoSuchElementException();
			}
			try {
				// This points back at the current entry's length byte: the end of the value, minus
				// key and value lengths, minus the one overhead byte. For an entry at 8 with key 2
				// and value 3, the result is 14 - 5 - 1 = 8.
				currPage.remove(nextOffset - entry.entryLength() - 1);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				// The flag is cleared even when removal fails, so each remove needs its own
				// preceding next().
				canDelete = false;
			}
		}
	}
}
