/*
 * Signals that a tree page overflowed while being persisted, and records how many elements were
 * written before it ran out of space.
 */
package com.selrobex.drasator.index.disk.btree;

import com.selrobex.drasator.index.IndexException;

/**
 * The elements of a tree page did not fit in the page when it was persisted.
 */
public class TreePageFullException extends IndexException {

	private static final long serialVersionUID = 1L;

	/**
	 * The number of elements that were written into the page before it filled.
	 */
	private final int mWrittenCount;

	public TreePageFullException(final int theWrittenCount) {
		super("The page is full after " + theWrittenCount + " elements");
		mWrittenCount = theWrittenCount;
	}

	/**
	 * @return the number of elements that fit in the page
	 */
	public int getWrittenCount() {
		return mWrittenCount;
	}
}
