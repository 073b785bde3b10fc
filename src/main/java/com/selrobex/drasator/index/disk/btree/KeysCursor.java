/*
 * Holds one page's start key, page id and position; iterators refill the same instance at each
 * step.
 */
package com.selrobex.drasator.index.disk.btree;

/**
 * The start key of a page of a B+ tree with the id of the page and its position among the pages. Iterators reuse
 * their cursor: copy the fields before moving on.
 */
public final class KeysCursor<K> {

	public K key;

	public long page;

	public int index;

	@Override
	public String toString() {
		return index + ": " + key + " -> " + page;
	}
}
