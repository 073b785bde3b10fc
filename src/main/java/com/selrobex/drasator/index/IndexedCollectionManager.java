/*
 * Per-index factory for collections and sorters, each chosen by a spec. As a Flushable and
 * Closeable it is flushed and closed with plain IOException, unlike the collections, which report
 * IndexException.
 */
package com.selrobex.drasator.index;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

import com.selrobex.common.base.Options;

/**
 * Creates and keeps the {@link IndexedCollection}s of an index and the sorters used to fill them.
 */
public interface IndexedCollectionManager extends Flushable, Closeable {

	/**
	 * @return a sorter for elements of the given kind
	 */
	<T> ExternalSorter<T> createSorter(IndexedCollectionSpec<T> theType, Options theOptions) throws IndexException;

	/**
	 * @return the collection of the given kind, a new empty one if {@code isEmpty}, else the one already stored
	 */
	<T> IndexedCollection<T> createCollection(IndexedCollectionSpec<T> theType, boolean isEmpty) throws IndexException;

	@Override
	void flush() throws IOException;

	@Override
	void close() throws IOException;
}
