/*
 * Queue of primitive longs, so values are not boxed; add and poll may throw OperatorException.
 */
package com.selrobex.drasator.plan.eval.operator;

/**
 * A first-in first-out queue of longs (e.g. the nodes still to visit in a path search).
 */
public interface LongFIFOQueue extends AutoCloseable {

	/**
	 * Adds a value at the end of the queue.
	 */
	void add(long theValue) throws OperatorException;

	/**
	 * Removes the value at the head of the queue.
	 *
	 * @return the value
	 * @throws java.util.NoSuchElementException if the queue is empty
	 */
	long poll() throws OperatorException;

	boolean isEmpty();

	/**
	 * Removes all the values.
	 */
	void clear();

	/**
	 * Declared without throws Exception, so try-with-resources needs no catch.
	 */
	@Override
	void close();
}
