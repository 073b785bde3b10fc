/*
 * One reference-counted snapshot of an index's data. update applies a writer's changes and returns
 * a commit that pairs this snapshot with the resulting one. persist writes the indexes to their
 * storage, and getBaseData links a snapshot back to the one it was derived from.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.AutoDisposable;
import com.selrobex.drasator.metadata.Metadata;

/**
 * The indexes holding the data of an {@link Index} at one point in time. Reference counted: readers
 * {@link #acquire() acquire} the data and {@link #release() release} it when done.
 */
public interface IndexData extends IndexGroup, AutoDisposable {

	/**
	 * @return the data this data was derived from, or {@code null}
	 */
	IndexData getBaseData();

	/**
	 * @return the strategy deciding which indexes the data has
	 */
	IndexStrategy getIndexStrategy();

	/**
	 * @return the manager of the collections of the data
	 */
	IndexedCollectionManager getIndexManager() throws IndexException;

	/**
	 * @return the configuration of the data
	 */
	Metadata getOptions();

	boolean isClosed();

	/**
	 * Narrowed to IndexException so that closing the data can report index failures.
	 */
	@Override
	void close() throws IndexException;

	/**
	 * Apply the changes of the writer to this data
	 *
	 * @return the commit holding the data before and after the changes
	 */
	IndexDataCommit update(IndexWriterDataMap theUpdateData) throws IndexException;

	/**
	 * Write the indexes to their storage
	 */
	void persist() throws IndexException;
}
