/*
 * Wraps iterators of start keys and page ids that are already open, together with the two counts,
 * and hands them out exactly as given.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import java.util.Iterator;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.disk.btree.KeysInfo;

/**
 * Keys read from iterators, e.g. to be written once.
 */
final class IteratorKeysInfo<K> implements KeysInfo<K> {

	private final Iterator<K> mKeys;

	private final LongIterator mPages;

	private final long mObjectCount;

	private final long mByteCount;

	IteratorKeysInfo(final Iterator<K> theKeys, final LongIterator thePages, final long theObjectCount, final long theByteCount) {
		mKeys = theKeys;
		mPages = thePages;
		mObjectCount = theObjectCount;
		mByteCount = theByteCount;
	}

	@Override
	public Iterator<K> getKeys() {
		// Returns the same iterator on every call, so its keys can be used up only once.
		// PagedKeysIO.write calls getKeys twice, but the first call only tests hasNext and
		// consumes nothing.
		return mKeys;
	}

	@Override
	public LongIterator getPages() {
		return mPages;
	}

	@Override
	public long getObjectCount() {
		return mObjectCount;
	}

	@Override
	public long getByteCount() {
		return mByteCount;
	}
}
