package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;
import java.util.function.LongFunction;

/**
 * A breadth-first search of paths from one start node. Applied to a node, it returns the
 * {@link PathInfo} recorded for it (the edges reaching it on the paths found), or {@code null} if
 * the node was not reached; with those, the paths can be rebuilt backwards from their ends.
 */
interface PathSearch extends LongFunction<PathInfo> {

	/**
	 * The last edges of the paths found (edges whose end node is a valid path end), from which the
	 * paths are rebuilt. Depending on the search they are found all before the first is returned
	 * (eager) or as the iteration goes (lazy).
	 */
	Iterator<Solution> getEndEdges();

	/**
	 * The path info of the given node, or {@code null} if the search has not reached it.
	 */
	@Override
	PathInfo apply(long theNode);
}
