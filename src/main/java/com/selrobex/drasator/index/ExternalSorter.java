package com.selrobex.drasator.index;

import java.util.Iterator;

import com.selrobex.common.collect.SkippingIterator;

/**
 * Collects values, possibly more than fit in memory, and returns them sorted and without duplicates.
 */
public interface ExternalSorter<T> extends Indexer<T, Void>, AutoCloseable {

	/**
	 * @return the values received, sorted, without duplicates
	 */
	Iterator<T> sort() throws IndexException;

	/**
	 * @return the values received, sorted, without duplicates, as a skipping iterator
	 */
	SkippingIterator<T> skippableSort() throws IndexException;

	/**
	 * Release the resources (memory, temporary files) of the sorter
	 */
	@Override
	void close() throws IndexException;
}
