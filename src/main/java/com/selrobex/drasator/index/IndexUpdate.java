/*
 * Pairs an element iterator with the function each element is applied with; the iterator is stored
 * as given, so its elements can be consumed only once.
 */
package com.selrobex.drasator.index;

import java.util.Iterator;

/**
 * A sorted stream of elements to apply to an index with one update function.
 */
public final class IndexUpdate<T> {

	private final Iterator<T> mElements;

	private final IndexUpdateFunction<T> mUpdateFunction;

	public IndexUpdate(final Iterator<T> theElements, final IndexUpdateFunction<T> theUpdateFunction) {
		mElements = theElements;
		mUpdateFunction = theUpdateFunction;
	}

	public Iterator<T> getElements() {
		return mElements;
	}

	public IndexUpdateFunction<T> getUpdateFunction() {
		return mUpdateFunction;
	}
}
