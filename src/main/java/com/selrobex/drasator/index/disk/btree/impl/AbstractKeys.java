/*
 * Holds the state that Keys implementations share: the IO that persists them, the key comparator,
 * and the element and byte counts. The counts are fixed at construction and returned unchanged.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import java.util.Comparator;

import com.selrobex.drasator.index.disk.btree.Keys;
import com.selrobex.drasator.index.disk.btree.KeysIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the keys of a B+ tree: the IO they are persisted with, their comparator and the counts of the elements and
 * bytes of the tree.
 */
abstract class AbstractKeys<K> implements Keys<K> {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractKeys.class);

	protected final KeysIO<K> mKeysIO;

	protected final Comparator<K> mComparator;

	/**
	 * These fields are final, so the counts of an instance never change, and new counts need a new
	 * keys object.
	 */
	protected final long mObjectCount;

	protected final long mByteCount;

	protected AbstractKeys(final KeysIO<K> theKeysIO, final Comparator<K> theComparator, final long theObjectCount, final long theByteCount) {
		mKeysIO = theKeysIO;
		mComparator = theComparator;
		mObjectCount = theObjectCount;
		mByteCount = theByteCount;
	}

	/**
	 * Copies the references, so the copy shares the same IO and comparator objects as its source.
	 */
	protected AbstractKeys(final AbstractKeys<K> theKeys) {
		this(theKeys.mKeysIO, theKeys.mComparator, theKeys.mObjectCount, theKeys.mByteCount);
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
