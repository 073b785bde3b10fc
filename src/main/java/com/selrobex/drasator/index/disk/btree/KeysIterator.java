package com.selrobex.drasator.index.disk.btree;

import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * A cursor that can be used to iterate over leaf blocks in the B+Tree
 */
public interface KeysIterator<T> extends PeekingIterator<KeysCursor<T>> {

	/**
	 * Position the iterator to the most appropriate position such that this iterator will visit theT and anything after it.
	 * Cannot move the iterator backwards.
	 * @param t the entry to move to
	 * @return whether the item was found
	 */
	boolean skipToPageContaining(T t);

	/**
	 * Get the estimated size of the number of items in the pages left for this iterator
	 * @return The estimated number of entries 
	 */
	long estimatedSize();
}
