/*
 * A stateful writer for one index. Values arrive one at a time or in buffers, and each is merged
 * with the existing entry by an update function. A listener hears what was added or removed, and
 * flush and finish write out what has been received.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.collect.BufferList;

/**
 * Applies values to an index through an {@link IndexUpdateFunction} which decides, for a value and the entry already
 * in the index, what the index holds afterwards.
 *
 * @param <E> the type of the index elements
 */
public interface IndexUpdater<E> extends Indexer<E, IndexUpdater.Result> {

	/**
	 * The effect of a single value on the index.
	 */
	enum Result {
		/**
		 * Reported for each value by the two value methods; UNKNOWN covers values whose effect is
		 * not yet decided.
		 */
		ADDED,
		REMOVED,
		UPDATED,
		IGNORED,
		/**
		 * Not known yet, e.g. because the value was only queued
		 */
		UNKNOWN
	}

	/**
	 * @return the function applied to values passed to {@link #value(Object)}
	 */
	IndexUpdateFunction<E> getUpdateFunction();

	/**
	 * Apply the value with the updater's own {@link #getUpdateFunction() function}
	 */
	@Override
	Result value(E theValue) throws IndexException;

	/**
	 * Apply the value with the given function
	 */
	Result value(E theValue, IndexUpdateFunction<E> theFunction) throws IndexException;

	@Override
	void values(BufferList<E> theValues) throws IndexException;

	/**
	 * Set the listener notified of the elements added to and removed from the index
	 *
	 * @return this updater
	 */
	IndexUpdater<E> listener(IndexListener<E> theListener);

	/**
	 * Write out the values received so far; more values may follow.
	 */
	void flush() throws IndexException;
}
