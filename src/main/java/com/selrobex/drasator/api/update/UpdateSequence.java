/*
 * An ordered collection of operations: iterating gives them in the order they apply, contains
 * tests membership, and size counts them.
 */
package com.selrobex.drasator.api.update;

/**
 * A sequence of update operations, applied in order.
 */
public interface UpdateSequence extends Iterable<UpdateOperation> {

	boolean contains(UpdateOperation theOperation);

	/**
	 * The number of operations
	 */
	int size();
}
