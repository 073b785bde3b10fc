/*
 * A mutable, sorted element store. Writes go through updaters obtained by kind: insert, delete, or
 * a function chosen by options. Elements can first be put in order with the collection's own
 * sorter, and persist and close end its use.
 */
package com.selrobex.drasator.index;

import java.io.IOException;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Options;

/**
 * A sorted collection of index elements that can be changed through {@link IndexUpdater}s and persisted.
 */
public interface IndexedCollection<T> extends ImmutableIndexedCollection<T>, Copyable<IndexedCollection<T>>, AutoCloseable {

	/**
	 * @return an updater inserting the elements it is given
	 */
	IndexUpdater<T> insert() throws IOException;

	/**
	 * @return an updater removing the elements it is given
	 */
	IndexUpdater<T> delete() throws IOException;

	/**
	 * @return an updater applying the {@link IndexUpdateOptions#FUNCTION function} of the options
	 * @see IndexUpdateOptions
	 */
	IndexUpdater<T> update(Options theOptions) throws IOException;

	/**
	 * @return a sorter for the elements to be given to an updater of this collection
	 */
	ExternalSorter<T> sorter(Options theOptions);

	/**
	 * Remove all the elements
	 */
	void clear() throws IndexException;

	/**
	 * Write the collection to its storage
	 */
	void persist() throws IndexException;

	/**
	 * Narrowed to IndexException so callers handle only index failures when closing.
	 */
	@Override
	void close() throws IndexException;
}
