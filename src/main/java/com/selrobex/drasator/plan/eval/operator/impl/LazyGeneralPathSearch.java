/*
 * Narrows the lazy breadth-first path search of its base class to paths ending at any node
 * accepted by a predicate. Its two overrides let every depth be explored and ask the predicate,
 * node by node, whether edges into that node are end edges.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.LongFunction;
import java.util.function.LongPredicate;

/**
 * A lazy path search from a start node to any node passing the end test. It searches the whole
 * graph reachable within the maximum length, returning the end edges as they are found.
 */
final class LazyGeneralPathSearch extends AbstractLazyPathSearch {

	/**
	 * Consulted only through arePathsNeeded; its answer alone decides which reached nodes end
	 * paths.
	 */
	private final LongPredicate mEndPathTest;

	/**
	 * @param theStart        the start of the path search
	 * @param thePathEndTest  the test of the nodes that end paths
	 * @param theStartVar     the variable of the start of path edges
	 * @param theEndVar       the variable of the end of path edges
	 * @param theMaxLength    the maximum path length, negative for none
	 * @param theOnlyShortest whether only shortest paths are wanted
	 * @param theGetNeighbors the edges leaving a node
	 * @param thePathInfos    where the edges reaching each node are recorded
	 * @param theQueue        the queue of the nodes to visit
	 * @param theCancelHook   checked at each depth
	 */
	LazyGeneralPathSearch(final long theStart,
	                      final LongPredicate thePathEndTest,
	                      final int theStartVar,
	                      final int theEndVar,
	                      final int theMaxLength,
	                      final boolean theOnlyShortest,
	                      final LongFunction<CloseableIterator<Solution>> theGetNeighbors,
	                      final PathInfoMap thePathInfos,
	                      final LongFIFOQueue theQueue,
	                      final CancelCheck theCancelHook) {
		super(theStart, theStartVar, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfos, theQueue, theCancelHook);
		mEndPathTest = thePathEndTest;
	}

	/**
	 * Unlike the fixed-end search, mOnlyShortest never ends the search early here; when to stop is
	 * left entirely to the base class.
	 */
	@Override
	boolean continueAtNextDepth() {
		// any node may end a path, so the whole reachable graph is searched
		return true;
	}

	/**
	 * For example, with a test accepting only nodes 4 and 9, edges reaching node 5 are not end
	 * edges, while edges reaching node 9 are.
	 */
	@Override
	boolean arePathsNeeded(final long theEnd) {
		return mEndPathTest.test(theEnd);
	}
}
