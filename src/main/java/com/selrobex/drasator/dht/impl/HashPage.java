/*
 * Defines a hash table bucket and its chain of overflow pages, with lookup, put, remove and split
 * built on each subclass's iterator, fit test and append. Entries come from iterators that reuse
 * one cursor and end after a removal. For that reason every result that is kept or moved is first
 * copied into an ArrayEntry, and emptied overflow pages are unlinked at once. The modified flag
 * marks the pages that must be written.
 */
package com.selrobex.drasator.dht.impl;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import com.selrobex.drasator.dht.EntryCursor;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * A page of a {@link PagedDiskHashTable}: the entries whose keys hash to its address, with a chain of overflow pages
 * (negative addresses) for those that do not fit. Iterating a page visits its overflow pages too.
 */
abstract class HashPage implements Iterable<EntryCursor> {

	/**
	 * How an entry is put into a page
	 */
	enum PutType {
		/**
		 * The key is known to be absent: add without looking for it
		 */
		INSERT,
		/**
		 * Replace the value of the key, or add it
		 */
		REPLACE,
		/**
		 * Add only if the key is absent
		 */
		IF_ABSENT
	}

	/**
	 * Creates the pages of a table
	 */
	interface Factory {

		/**
		 * @return the fixed length of the keys, -1 if they vary
		 */
		int keyLength();

		/**
		 * @return the memory a page of the given size takes
		 */
		int pageSizeInMemory(int thePageSize);

		HashPage create(PagedDiskHashTable theTable) throws IOException;
	}

	protected final PagedDiskHashTable dht;

	/**
	 * Negative for overflow pages, which live in the overflow file.
	 */
	protected int address;

	protected HashPage overflow;

	/**
	 * Counts the entries of this page only, not those of its overflow pages.
	 */
	protected int entryCount;

	private boolean mModified;

	private boolean mCached;

	HashPage(final PagedDiskHashTable theTable) {
		dht = theTable;
	}

	public int address() {
		return address;
	}

	public HashPage overflow() {
		return overflow;
	}

	void setOverflow(final HashPage theOverflow) {
		overflow = theOverflow;
		// The overflow address is part of the page header, so relinking marks the page modified.
		mModified = true;
	}

	public boolean isOverflow() {
		return address < 0;
	}

	public boolean isModified() {
		return mModified;
	}

	protected void setModified(final boolean theModified) {
		mModified = theModified;
	}

	public boolean isCached() {
		return mCached;
	}

	void setCached(final boolean theCached) {
		mCached = theCached;
	}

	/**
	 * Make the page an empty page at the address. It counts as modified until it is read, so that a page
	 * never written (a split target nothing moved to) reaches the disk as an empty page.
	 */
	public void reset(final int theAddress) throws IOException {
		address = theAddress;
		overflow = null;
		entryCount = 0;
		mModified = true;
		mCached = false;
	}

	/**
	 * @return whether the entry fits in this page (not its overflow pages)
	 */
	public abstract boolean entryFits(EntryCursor theEntry);

	/**
	 * @return whether pages of this kind can hold the entry
	 */
	abstract boolean entryValid(EntryCursor theEntry);

	/**
	 * Add the entry to this page, which it fits in
	 */
	protected abstract void append(EntryCursor theEntry);

	/**
	 * @return the number of bytes of this page in use
	 */
	public abstract short byteCount();

	/**
	 * Read the page
	 *
	 * @return the address of its overflow page, 0 if it has none
	 */
	public abstract int read(HashPageIO theIO) throws IOException;

	/**
	 * Write this page (not its overflow pages)
	 */
	public abstract void write(HashPageIO theIO) throws IOException;

	/**
	 * Release the memory of the page
	 */
	public abstract void dispose();

	abstract String debugString(EntryCursor theEntry);

	public abstract String debugString();

	/**
	 * @return the entry of the key, copied, or {@code null}
	 */
	public EntryCursor get(final byte[] theKey) {
		for (EntryCursor aEntry : this) {
			if (aEntry.keyEquals(theKey)) {
				// Copied because the iterator reuses one entry for every position.
				return ArrayEntry.copyOf(aEntry);
			}
		}
		return null;
	}

	/**
	 * @return the entry removed, copied, or {@code null}
	 */
	public EntryCursor remove(final byte[] theKey) throws IOException {
		final Iterator<EntryCursor> aEntries = iterator();
		while (aEntries.hasNext()) {
			final EntryCursor aEntry = aEntries.next();
			if (aEntry.keyEquals(theKey)) {
				final EntryCursor aRemoved = ArrayEntry.copyOf(aEntry);
				// Removal ends the iteration, so the method returns right after it.
				aEntries.remove();
				freeEmptyOverflowPages();
				return aRemoved;
			}
		}
		return null;
	}

	/**
	 * @return the entry the key had before, copied, or {@code null}
	 */
	public EntryCursor put(final ArrayEntry theEntry, final PutType thePutType) throws IOException {
		if (!entryValid(theEntry)) {
			throw new IllegalArgumentException("Invalid entry for this hash table: " + debugString(theEntry));
		}

		EntryCursor aPrevious = null;
		// INSERT skips the scan, because the caller vouches that the key is absent.
		if (thePutType != PutType.INSERT) {
			final Iterator<EntryCursor> aEntries = iterator();
			while (aEntries.hasNext()) {
				final EntryCursor aEntry = aEntries.next();
				if (aEntry.keyEquals(theEntry.key())) {
					aPrevious = ArrayEntry.copyOf(aEntry);
					if (thePutType == PutType.IF_ABSENT) {
						// IF_ABSENT leaves the page unchanged; a non-null result tells the caller
						// the key was already there.
						return aPrevious;
					}
					aEntries.remove();
					freeEmptyOverflowPages();
					// The iterator cannot go on after a removal, so the scan ends at the first
					// match.
					break;
				}
			}
		}

		// The old entry is removed before the new one is added, so its space can be reused.
		insert(theEntry);
		return aPrevious;
	}

	/**
	 * Unlink the overflow pages left without entries and give them back to the table: the entry iterators of the
	 * pages expect every overflow page to hold an entry.
	 */
	private void freeEmptyOverflowPages() throws IOException {
		HashPage aPrevious = this;
		HashPage aPage = overflow;
		while (aPage != null) {
			final HashPage aNext = aPage.overflow;
			if (aPage.entryCount == 0) {
				// aPrevious stays put after an unlink, so a run of empty pages is cut out one page
				// at a time.
				aPrevious.setOverflow(aNext);
				dht.freeOverflowPage(aPage);
			}
			else {
				aPrevious = aPage;
			}
			aPage = aNext;
		}
	}

	/**
	 * Add the entry to the first page of the chain it fits in, adding an overflow page if none has room
	 */
	void insert(final EntryCursor theEntry) throws IOException {
		HashPage aPage = this;
		while (!aPage.entryFits(theEntry)) {
			if (aPage.overflow == null) {
				// The loop then follows aPage.overflow, so it needs addOverflowPage to link a new
				// page there.
				dht.addOverflowPage(aPage);
			}
			aPage = aPage.overflow;
		}
		aPage.append(theEntry);
	}

	/**
	 * Move the entries whose keys now hash to the new page (the table has grown by it) to the new page
	 */
	public void split(final HashPage theNewPage) throws IOException {
		// The entries to move are gathered first, as copies, because removing from the page during
		// the iteration would end it.
		final List<EntryCursor> aMoved = Lists.newArrayList();
		for (EntryCursor aEntry : this) {
			final byte[] aKey = aEntry.key();
			// Each key is rehashed with the grown table, and only the keys that land on the new
			// page's address move.
			if (dht.hash(aKey, 0, aKey.length) == theNewPage.address()) {
				aMoved.add(ArrayEntry.copyOf(aEntry));
			}
		}

		for (EntryCursor aEntry : aMoved) {
			// Removing from this page may also free overflow pages that the move has emptied.
			remove(aEntry.key());
			theNewPage.insert(aEntry);
		}
	}

	@Override
	public String toString() {
		return debugString();
	}
}
