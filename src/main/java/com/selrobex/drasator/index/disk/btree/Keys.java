/*
 * Declares the sorted index of page start keys of a B+ tree. Lookups find the page whose range
 * could hold a key, iterators walk the pages in key order through a reused cursor, and persist
 * writes the keys, pages and counts through the IO that getIO returns.
 */
package com.selrobex.drasator.index.disk.btree;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

/**
 * The start keys of the pages of a B+ tree, in order, with the ids of the pages.
 */
public interface Keys<K> extends Iterable<KeysCursor<K>> {

	Comparator<K> comparator();

	/**
	 * @return the page whose range can hold the key, -1 if the key sorts before the first page
	 */
	long getPage(K theKey);

	@Override
	KeysIterator<K> iterator();

	/**
	 * @return an iterator from the page whose range can hold the key
	 */
	KeysIterator<K> iteratorFrom(K theKey);

	/**
	 * @return the first page, -1 if there is none
	 */
	long getFirstPage();

	/**
	 * @return the last page, -1 if there is none
	 */
	long getLastPage();

	/**
	 * @return the first keys of (at most) the given number of consecutive subsets of the pages
	 */
	List<K> partitionKeys(int theCount);

	long getPageCount();

	/**
	 * @return the number of elements in the tree
	 */
	long getObjectCount();

	/**
	 * @return the number of bytes of the elements in the tree
	 */
	long getByteCount();

	void persist() throws IOException;

	KeysIO<K> getIO();

	/**
	 * Creates the keys of trees
	 */
	interface Factory {

		/**
		 * @return the keys read through the IO
		 */
		<K> Keys<K> create(KeysIO<K> theKeysIO, Comparator<K> theComparator) throws IOException;

		<K> Keys<K> create(KeysIO<K> theKeysIO, KeysInfo<K> theKeys, Comparator<K> theComparator);

		<K> Keys<K> createEmpty(KeysIO<K> theKeysIO, Comparator<K> theComparator);
	}
}
