/*
 * An interface for a persistable multiset of long elements with their counts. Besides single
 * lookups, it hands out all distinct elements as an array or visits each element with its count.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.procedures.LongLongProcedure;
import com.selrobex.common.io.Persistable;

/**
 * A multiset of longs: each element with the number of times it occurs.
 */
public interface LongMultiset extends Persistable {

	/**
	 * @return the number of distinct elements
	 */
	int size();

	/**
	 * @return the number of times the element occurs, 0 if it does not
	 */
	long count(long theElement);

	/**
	 * @return the distinct elements
	 */
	long[] elements();

	void add(long theElement, long theCount);

	void increment(long theElement);

	/**
	 * Pass each element with its count to the procedure
	 */
	void forEach(LongLongProcedure theProcedure);

	void clear();
}
