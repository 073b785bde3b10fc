/*
 * A source of iterators over the one-step neighbours of a long node id, per node and graph. It is
 * AutoCloseable, so it can be used in try-with-resources.
 */
package com.selrobex.drasator.query.paths;

import com.selrobex.common.primitives.CloseableLongIterator;

/**
 * Gives the nodes adjacent to a node: those one step of a path away from it.
 */
public interface AdjacentNodeIteratorProvider extends AutoCloseable {

	/**
	 * @param theStart   a node
	 * @param theContext the graph of the path, 0 if contexts are not tracked
	 * @return the nodes one step away from the node
	 */
	CloseableLongIterator getIteratorOverAdjacentNodes(long theStart, long theContext);

	/**
	 * Does nothing by default, so implementations that hold no resources need not override it.
	 */
	@Override
	default void close() {
		// nothing to close by default
	}
}
