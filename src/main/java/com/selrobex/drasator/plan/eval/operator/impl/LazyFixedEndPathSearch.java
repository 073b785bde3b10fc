/*
 * Narrows the lazy breadth-first path search of its base class to paths ending at a single node.
 * The two hooks it overrides are the whole of its logic: one decides whether the search goes one
 * depth further, the other decides which reached nodes yield end edges.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.LongFunction;

/**
 * A lazy path search from a start node to one given end node (the start node itself for cyclic
 * paths). When only shortest paths are wanted the search stops after the depth at which the end is
 * first reached, since deeper paths cannot be shortest.
 */
final class LazyFixedEndPathSearch extends AbstractLazyPathSearch {

	/**
	 * Compared by value with each node in arePathsNeeded, and looked up in the path info map to
	 * tell whether it has been reached yet.
	 */
	private final long mEnd;

	/**
	 * @param theStart        the start of the path search
	 * @param theEnd          the end of the paths
	 * @param theStartVar     the variable of the start of path edges
	 * @param theEndVar       the variable of the end of path edges
	 * @param theMaxLength    the maximum path length, negative for none
	 * @param theOnlyShortest whether only shortest paths are wanted
	 * @param theGetNeighbors the edges leaving a node
	 * @param thePathInfos    where the edges reaching each node are recorded
	 * @param theQueue        the queue of the nodes to visit
	 * @param theCancelHook   checked at each depth
	 */
	LazyFixedEndPathSearch(final long theStart,
	                       final long theEnd,
	                       final int theStartVar,
	                       final int theEndVar,
	                       final int theMaxLength,
	                       final boolean theOnlyShortest,
	                       final LongFunction<CloseableIterator<Solution>> theGetNeighbors,
	                       final PathInfoMap thePathInfos,
	                       final LongFIFOQueue theQueue,
	                       final CancelCheck theCancelHook) {
		super(theStart, theStartVar, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfos, theQueue, theCancelHook);
		mEnd = theEnd;
	}

	/**
	 * Returns false only when shortest paths are wanted and mEnd already has a PathInfo. For
	 * example, if mEnd is first recorded at depth 3, this returns false after that depth and depth
	 * 4 is not explored.
	 */
	@Override
	boolean continueAtNextDepth() {
		// once the end has been reached, deeper levels only give longer paths
		return !mOnlyShortest || mPathInfos.apply(mEnd) == null;
	}

	@Override
	boolean arePathsNeeded(final long theEnd) {
		return theEnd == mEnd;
	}
}
