/*
 * Combines iteration over the start nodes of a path with lookup of each node's neighbours, so a
 * path iterator needs a single source for both.
 */
package com.selrobex.drasator.query.paths;

import com.selrobex.common.primitives.CloseableLongIterator;

/**
 * The start nodes of a path, which also gives the nodes adjacent to a node (one step of the path away).
 */
public interface PathStartIteratorProvider extends StartNodeIterator {

	/**
	 * @param theStart   a node
	 * @param theContext the graph of the path, 0 if contexts are not tracked
	 * @return the nodes one step of the path away from the node
	 */
	CloseableLongIterator getIteratorOverAdjacentNodes(long theStart, long theContext);

	/**
	 * @param theStart a node
	 * @return the nodes one step of the path away from the node, in the graph of the current start node
	 */
	default CloseableLongIterator getIteratorOverAdjacentNodes(final long theStart) {
		// Uses getCurrentContext, so neighbours are taken in the graph of the start node last
		// returned; it is meaningful only after next has given a start.
		return getIteratorOverAdjacentNodes(theStart, getCurrentContext());
	}
}
