/*
 * Stores entries whose keys all have one fixed length in a page buffer, after its 8-byte header.
 * Each entry is a value-length byte, the key and the value. Appends go at mOffset, removal shifts
 * later bytes down, and the iterator walks this page and then each overflow page of the chain,
 * reading entries in place through one reused RangeEntry.
 */
package com.selrobex.drasator.dht.impl;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.HashUtil;

/**
 * A page of entries whose keys all have the same length (e.g. hashes of values) in a native buffer: each entry is the
 * length of its value (one byte), its key and its value.
 */
final class ByteBufferFixedKeyPage extends SequentialHashPage {

	/**
	 * The header of the page
	 */
	private static final int RESERVED_SIZE = 8;

	/**
	 * The value-length byte before each key: with 8-byte keys and a 3-byte value, an entry takes 1
	 * + 8 + 3 = 12 bytes.
	 */
	private static final int ENTRY_OVERHEAD_SIZE = 1;

	/**
	 * Creates pages of keys of a given length
	 */
	static final class Factory implements HashPage.Factory {

		private final int mKeyLength;

		Factory(final int theKeyLength) {
			mKeyLength = theKeyLength;
		}

		@Override
		public int keyLength() {
			return mKeyLength;
		}

		@Override
		public int pageSizeInMemory(final int thePageSize) {
			return thePageSize;
		}

		@Override
		public HashPage create(final PagedDiskHashTable theTable) {
			return new ByteBufferFixedKeyPage(theTable, mKeyLength);
		}

		@Override
		public String toString() {
			return "FixedKeyPage(" + mKeyLength + ")";
		}
	}

	private final int mKeyLength;

	/**
	 * The number of bytes in use, from the start of the page
	 */
	private short mOffset;

	ByteBufferFixedKeyPage(final PagedDiskHashTable theTable, final int theKeyLength) {
		super(theTable);
		mKeyLength = theKeyLength;
	}

	@Override
	public void reset(final int theAddress) throws IOException {
		super.reset(theAddress);
		// A reset page starts appending right after the header.
		mOffset = RESERVED_SIZE;
	}

	@Override
	protected void setByteCount(final short theByteCount) {
		mOffset = theByteCount;
	}

	@Override
	public short byteCount() {
		return mOffset;
	}

	@Override
	public ByteBufferFixedKeyPage overflow() {
		return (ByteBufferFixedKeyPage) overflow;
	}

	private int entrySize(final EntryCursor theEntry) {
		return ENTRY_OVERHEAD_SIZE + mKeyLength + theEntry.valueLength();
	}

	@Override
	public boolean entryFits(final EntryCursor theEntry) {
		// The comparison is strict: with a 4096-byte page, 4084 bytes in use and a 12-byte entry,
		// 4096 is not below 4096, so the entry goes to an overflow page.
		return mOffset + entrySize(theEntry) < dht.pageSize;
	}

	@Override
	boolean entryValid(final EntryCursor theEntry) {
		// The value length must fit the single unsigned length byte, so a value can hold at most
		// 255 bytes.
		return theEntry.keyLength() == mKeyLength && theEntry.valueLength() <= 0xFF;
	}

	@Override
	protected void append(final EntryCursor theEntry) {
		int aPosition = mOffset;
		// Lengths up to 255 are stored as a signed byte and read back with & 0xFF.
		buffer.put(aPosition++, (byte) theEntry.valueLength());
		final byte[] aKey = theEntry.key();
		buffer.put(aPosition, aKey, 0, aKey.length);
		aPosition += aKey.length;
		final byte[] aValue = theEntry.value();
		buffer.put(aPosition, aValue, 0, aValue.length);

		mOffset = (short) (mOffset + entrySize(theEntry));
		entryCount++;
		setModified(true);
	}

	private void remove(final int thePosition) {
		final int aSize = ENTRY_OVERHEAD_SIZE + mKeyLength + (buffer.get(thePosition) & 0xFF);
		final int aNext = thePosition + aSize;
		// Moves the bytes after the removed entry down over it, keeping the entries contiguous
		// from the header to mOffset.
		buffer.move(aNext, thePosition, mOffset - aNext);

		mOffset = (short) (mOffset - aSize);
		entryCount--;
		setModified(true);
	}

	/**
	 * The entries of the page and its overflow pages; removing an entry ends the iteration
	 */
	@Override
	public Iterator<EntryCursor> iterator() {
		return new Iterator<EntryCursor>() {

			private final RangeEntry mEntry = new RangeEntry();

			private ByteBufferFixedKeyPage mPage = ByteBufferFixedKeyPage.this;

			private int mIndex = 0;

			private int mPosition = RESERVED_SIZE;

			private int mCurrentPosition = -1;

			private boolean mRemoved = false;

			@Override
			public boolean hasNext() {
				if (mRemoved) {
					return false;
				}
				// A while rather than an if, so the walk passes down the chain until it reaches a
				// page with an unread entry or the end.
				while (mIndex == mPage.entryCount && mPage.overflow != null) {
					mPage = mPage.overflow();
					mIndex = 0;
					mPosition = RESERVED_SIZE;
				}
				return mIndex < mPage.entryCount;
			}

			@Override
			public EntryCursor next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Kept for remove, because mPosition already points past this entry once next
				// returns.
				mCurrentPosition = mPosition;
				mEntry.buffer = mPage.buffer;
				mEntry.valueLength = mPage.buffer.get(mPosition) & 0xFF;
				mEntry.keyOffset = mPosition + ENTRY_OVERHEAD_SIZE;
				mEntry.keyLength = mKeyLength;
				mEntry.valueOffset = mEntry.keyOffset + mKeyLength;
				mPosition = mEntry.valueOffset + mEntry.valueLength;
				mIndex++;
				return mEntry;
			}

			@Override
			public void remove() {
				if (mCurrentPosition < 0 || mRemoved) {
					throw new IllegalStateException();
				}
				// The shift on removal moves later entries under mPosition and mIndex, so
				// iteration stops rather than read stale positions.
				mPage.remove(mCurrentPosition);
				mRemoved = true;
			}
		};
	}

	@Override
	String debugString(final EntryCursor theEntry) {
		// Shows the key in hex and the value, if there is one, read as a variable-length long.
		return "[" + HashUtil.toHexString(theEntry.key(), 0, theEntry.keyLength()) + "->"
		       + (theEntry.valueLength() > 0 ? Serializers.VAR_LONG.deserialize(theEntry.value()) : "") + "]";
	}

	@Override
	public String debugString() {
		// Free is the page size less the bytes in use, and ID is the hashCode of the page object.
		return String.format("Page: %d %s Size: %d%s Free: %d Offset: %d ID: %d OverflowID: %d", address,
		                     (!isOverflow()) ? "" : "(O)", entryCount, (overflow != null) ? "+" : "", dht.pageSize - mOffset, mOffset, hashCode(),
		                     (overflow == null) ? 0 : overflow.address());
	}
}
