package com.selrobex.drasator.index;

import com.selrobex.common.collect.BufferList;

/**
 * Receives values for an index, one at a time or in buffers, and writes them when finished.
 *
 * @param <E> the type of the values
 * @param <R> the result of adding one value
 */
public interface Indexer<E, R> {

	/**
	 * Add a value
	 */
	R value(E theValue) throws IndexException;

	/**
	 * Add the values of the buffer, usually (not necessarily) sorted. The buffer is not kept.
	 */
	void values(BufferList<E> theValues) throws IndexException;

	/**
	 * Write out everything received; no more values may be added afterwards.
	 */
	void finish() throws IndexException;

	/**
	 * @return the number of values received so far
	 */
	long size();
}
