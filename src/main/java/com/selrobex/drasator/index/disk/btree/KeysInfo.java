/*
 * Carries the persisted key state as two iterators and two counts, passed between Keys and the
 * KeysIO that stores it.
 */
package com.selrobex.drasator.index.disk.btree;

import java.util.Iterator;

import com.selrobex.common.primitives.LongIterator;

/**
 * The persisted state of the keys of a B+ tree: the start key and the id of each page, the number of elements and
 * of their bytes.
 */
public interface KeysInfo<K> {

	Iterator<K> getKeys();

	LongIterator getPages();

	long getObjectCount();

	long getByteCount();
}
