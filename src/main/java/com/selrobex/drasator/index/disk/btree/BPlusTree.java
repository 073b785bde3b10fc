/*
 * Declares a disk B+ tree as an indexed, disposable collection whose Keys map start keys to pages;
 * copy returns another tree of the same kind.
 */
package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.base.Disposable;
import com.selrobex.drasator.index.IndexedCollection;

/**
 * A B+ tree on disk: pages of sorted elements found through the start keys of the pages. A copy of a tree shares its
 * pages until they change; the tree copied becomes read-only.
 */
public interface BPlusTree<T> extends IndexedCollection<T>, Disposable {

	boolean isReadOnly();

	/**
	 * @return the start keys of the pages
	 */
	Keys<T> getKeys();

	@Override
	BPlusTree<T> copy();
}
