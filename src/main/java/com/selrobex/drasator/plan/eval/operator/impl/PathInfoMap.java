/*
 * Stores the PathInfo of each node reached by a path search, keyed by node id. apply doubles as
 * the LongFunction lookup, so a map can be passed wherever a node-to-info function is expected. A
 * map is reused across searches through reset and released through close.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.LongFunction;

/**
 * The nodes reached by a path search, with their {@link PathInfo}: the depth at which they were reached and the edges
 * that reach them.
 */
public interface PathInfoMap extends LongFunction<PathInfo>, AutoCloseable {

	/**
	 * Creates the maps of a path search.
	 */
	@FunctionalInterface
	interface PathInfoMapFactory {

		/**
		 * @return a new, empty map
		 */
		PathInfoMap get();
	}

	/**
	 * @param theNode a node
	 * @return the information of the node, or null if it was not reached
	 */
	@Override
	PathInfo apply(long theNode);

	/**
	 * Records the information of a node.
	 */
	void put(long theNode, PathInfo thePathInfo);

	/**
	 * Adds an edge reaching the node to its information, and records it if it is the first edge.
	 *
	 * @param theNode     the node reached
	 * @param thePathInfo the information of the node
	 * @param theEdge     the edge (a solution of the path pattern)
	 * @return the edge as stored
	 */
	Solution addEdge(long theNode, PathInfo thePathInfo, Solution theEdge);

	/**
	 * Empties the map.
	 */
	void reset();

	/**
	 * Redeclared without a throws clause, so closing a map needs no catch for Exception.
	 */
	@Override
	void close();
}
