/*
 * Set of value ids used to drop duplicates: add reports first sightings, test only queries, reset
 * empties it for reuse and dispose frees it. close calls dispose, so the filter works in
 * try-with-resources.
 */
package com.selrobex.drasator.plan.eval.operator;

/**
 * A set of longs (value ids) that tells which values were seen already.
 */
public interface DistinctLongsFilter extends AutoCloseable {

	/**
	 * Adds a value.
	 *
	 * @param theValue the value
	 * @return whether the value was not in the set before
	 * @throws OperatorException if the value cannot be stored
	 */
	boolean add(long theValue) throws OperatorException;

	/**
	 * @param theValue the value
	 * @return whether the value is in the set
	 */
	boolean test(long theValue);

	/**
	 * Empties the set.
	 */
	void reset();

	/**
	 * Frees the memory of the set; it is not used after.
	 */
	void dispose();

	@Override
	default void close() {
		dispose();
	}
}
