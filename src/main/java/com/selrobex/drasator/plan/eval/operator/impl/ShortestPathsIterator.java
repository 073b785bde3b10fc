package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.LongFunction;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.Queues;

/**
 * An iterator over the shortest paths connecting two vertices.  Although the starting and ending vertices are fixed, each position
 * in the path may be reached by a number of edges, so there can be several paths of the same minimal length.
 * Each such unique path, as the sequence of its edge solutions, is an element of this iterator.
 */
class ShortestPathsIterator extends AbstractIterator<Solution[]> {

	private final int mLength;
	private final long mEnd;
	private final int mStartVar;
	private final LongFunction<PathInfo> mGetPathInfo;
	private final Solution[] mPath;
	private final Solution mLastEdge;
	private final Deque<Fork> mForks;

	ShortestPathsIterator(final long theEnd, final int theStartVar, final LongFunction<PathInfo> theGetPathInfo, final Solution theLastEdge) {
		final PathInfo aEndInfo = theGetPathInfo.apply(theEnd);

		Preconditions.checkArgument(aEndInfo != null);

		// The path length is the depth recorded for the end vertex.
		int len = aEndInfo.getDepth();

		// A depth of 0 at the end vertex means the length is taken from the last edge's start
		// vertex plus one. For example, a start vertex at depth 2 gives a length of 3.
		if (len == 0) {
			len = 1 + theGetPathInfo.apply(theLastEdge.get(theStartVar)).getDepth();
		}

		mLength = len;
		mEnd = theEnd;
		mStartVar = theStartVar;
		mGetPathInfo = theGetPathInfo;
		mPath = new Solution[mLength];

		// Pending alternatives, each a position in the path and the index of the next edge to try at that position
		mForks = Queues.newArrayDeque();
		mLastEdge = theLastEdge;

		// Initialize the fork with choices at the end vertex
		mForks.push(new Fork(mLength, 0));
	}

	@Override protected Solution[] computeNext() {
		// Forks are pushed to and polled from the head of the deque, so the most recent
		// alternative is explored first, depth first.
		final Fork aFork = mForks.poll();

		if (aFork == null) {
			return endOfData();
		}

		// If we're at the edge solution
		long aNext = aFork.hIndex == mLength
		             ? mEnd
		             : mPath[aFork.hIndex].get(mStartVar);

		// The vertex index applies only at the fork's own position. Every position below it starts
		// again from its first edge.
		int aVindex = aFork.vIndex;
		int i = aFork.hIndex;

		// Only positions from hIndex minus 1 down to 0 are rewritten. Positions from hIndex up
		// keep the previous path's edges, which form the shared suffix.
		for ( ; i > 0; --i) {
			final PathInfo aNextInfo = mGetPathInfo.apply(aNext);
			// At the full length, the only choice is the given last edge.
			final List<Solution> aEdges = i == mLength
			                       ? Collections.singletonList(mLastEdge)
			                       : aNextInfo.getEdges();

			final Solution aEdge = aEdges.get(aVindex);

			// The unused alternatives at this position are recorded as a fork to revisit later.
			if (aVindex < aEdges.size() - 1) {
				mForks.push(new Fork(i, aVindex + 1));
			}

			aVindex = 0;

			mPath[i - 1] = aEdge;
			aNext = aEdge.get(mStartVar);
		}

		// mPath is rewritten for every path, so each result is a separate copy.
		return Arrays.copyOf(mPath, mPath.length);
	}

	private static final class Fork {
		final int hIndex;
		final int vIndex;

		Fork(final int theHIndex, final int theVIndex) {
			hIndex = theHIndex;
			vIndex = theVIndex;
		}
	}

}
