package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.query.paths.StartNodeIterator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.LongFunction;

/**
 * Computes the results of a property path eagerly.
 */
final class EagerPathOp extends AbstractPathOp<AbstractEagerPathSearch> {

	/**
	 * NextStart takes the next start node and runs a full search from it. NextPath emits that
	 * search's paths one by one. End is final until a reset.
	 */
	private enum State {
		NextStart,
		NextPath,
		End
	}

	private State mState = State.NextStart;

	private final long mLimit;
	/**
	 * Counts paths emitted across all start nodes. Each start's search only gets the part of the
	 * limit that is left.
	 */
	private int mPathCounter = 0;

	/**
	 * @param theExecCxt          the Execution while performing the search
	 * @param thePathNode         the {@code PathPlanNode} compute the path for
	 * @param theVarInfo          the variable info of the plan
	 * @param thePathStartNodes   the start nodes of the path to be computed
	 * @param thePathEndPredicate the predicate matching the end nodes of the path
	 * @param theQueryDataset     the Dataset path nodes work against
	 * @param theSequenceProvider the provider of solution sequences
	 * @param theMemoryOptions    the memory options
	 */
	EagerPathOp(final ExecutionContext theExecCxt,
	            final PathPlanNode thePathNode,
	            final PlanVarInfo theVarInfo,
	            final StartNodeIterator thePathStartNodes,
	            final PathEndPredicate thePathEndPredicate,
	            final QueryDataset theQueryDataset,
	            final SolutionSequenceProvider theSequenceProvider,
	            final MemoryOptions theMemoryOptions) {
		super(theExecCxt, thePathNode, theVarInfo, thePathStartNodes, thePathEndPredicate, theQueryDataset, theSequenceProvider, theMemoryOptions);
		mLimit = thePathNode.getLimit();
	}

	/**
	 * @return {@link PathPlanNode.Evaluation#eager}
	 */
	@Override
	public PathPlanNode.Evaluation getEvaluationStrategy() {
		return PathPlanNode.Evaluation.eager;
	}

	@Override
	protected void performReset() {
		super.performReset();
		mState = State.NextStart;
		mPathCounter = 0;
	}

	@Override
	protected Solution computeNextInternal() throws OperatorException {
		checkCanceled();
		while (true) {
			final Solution aNext;
			switch (mState) {
				case NextStart:
					nextStart();
					// Choosing a start emits nothing, so the loop goes on. A start with no end
					// edges goes straight back to NextStart.
					aNext = null;
					break;
				case NextPath:
					aNext = nextPath();
					break;
				case End:
					endOfData();
					return null;
				default:
					// Unreachable
					aNext = null;
			}
			if (aNext != null) {
				// the eager search has a path count limit, so the path op need not restrict
				mPathCounter++;
				return aNext;
			}
		}
	}

	/**
	 * Computes the next {@link Solution} in the current eagerly computed path
	 * @return a {@link Solution} with the next path information set, null if we reached the end of the path stream
	 */
	private Solution nextPath() {
		if (mFoundPaths.hasNext()) {
			Solution[] path = mFoundPaths.next();
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("path: {}", Arrays.toString(path));
			}
			// The start binding comes from the first edge and the end binding from the last edge.
			// For a path of edges a-b, b-c this gives start a and end c.
			mSolution.set(mStartVar, path[0].get(mStartVar));
			mSolution.set(mEndVar, path[path.length - 1].get(mEndVar));
			return storePath(mSolution, path);
		}
		else {
			mFoundPaths.close();
			mState = State.NextStart;
			return null;
		}
	}

	/**
	 * Gets a new start from {@link #mPathStarts} and initializes searching anew from said start
	 */
	private void nextStart() {
		if (mPathStarts.hasNext()) {
			nextStart(mPathStarts.next());
		} else {
			mState = State.End;
		}
	}

	@Override
	void nextStart(final long theStart) {

		final long aPreviousStart = mCurrentPathStart;

		mCurrentPathStart = theStart;
		// The previous start is passed to reuse() only when an optimized path exists.
		if (mOptimizedPath != null) {
			mOptimizedPath = reuse(aPreviousStart, mCurrentPathStart);
		}

		initSearch();

		final Iterator<Solution> endEdges = mSearch.getEndEdges();
		if (endEdges.hasNext()) {
			// Closing the path iterator has nothing to release; the search's map and queue are
			// kept for the next start.
			mFoundPaths = constructPaths(endEdges, () -> {});
			mState = State.NextPath;
		} else {
			mFoundPaths = CloseableIterator.empty();
			mState = State.NextStart;
		}
	}

	/**
	 * Constructs the appropriate search implementation depending on the path's end information
	 */
	private AbstractEagerPathSearch createSearch(final PathInfoMap pathInfoMap, final LongFIFOQueue todoQueue, final LongFunction<CloseableIterator<Solution>> getNeighbors, final long thePathCountLimit) {
		// A cyclic path must end where it started. Otherwise an end id of 0 means the end
		// predicate has no constant, so the general search tests each node against the predicate.
		final long aEnd = mCyclic ? mCurrentPathStart : mEndPredicate.asConstant();
		if (aEnd != 0) {
			return new EagerFixedEndPathSearch(mCurrentPathStart,
			                                   aEnd,
			                                   mStartVar,
			                                   mEndVar,
			                                   mMaxLength,
			                                   thePathCountLimit,
			                                   mOnlyShortest,
			                                   getNeighbors,
			                                   pathInfoMap,
			                                   todoQueue,
			                                   mExecutionContext.getMonitor());
		} else {
			return new EagerGeneralPathSearch(mCurrentPathStart,
			                                  mEndPredicate,
			                                  mStartVar,
			                                  mEndVar,
			                                  mMaxLength,
			                                  thePathCountLimit,
			                                  mOnlyShortest,
			                                  getNeighbors,
			                                  pathInfoMap,
			                                  todoQueue,
			                                  mExecutionContext.getMonitor());
		}
	}

	/**
	 * Initialize a new search instance for the path's current start node
	 */
	private void initSearch() {
		PathInfoMap aPathInfos;
		LongFIFOQueue aQueue;
		// The previous search's path info map and queue are cleared and reused rather than
		// allocated again for every start.
		if (mSearch != null) {
			mSearch.getPathInfoMap().reset();
			mSearch.getQueue().clear();
			aPathInfos = mSearch.getPathInfoMap();
			aQueue = mSearch.getQueue();
		}
		else {
			aPathInfos = mPathInfoMapFactory.get();
			aQueue = mQueueFactory.get();
		}
		// With a limit of 10 and 4 paths already emitted, a general search here may find at most 6
		// ends.
		mSearch = createSearch(aPathInfos, aQueue, getNeighbors(), mLimit - mPathCounter);
		mSearch.setMappings(mExecutionContext.getMappings());
	}

	/**
	 * Constructs paths from end edges of the search.
	 *
	 * @param theEndEdges      an iterator of edges that reached the end of search
	 * @param theOnClose       the action to run when the returned iterator is closed
	 *
	 * @return a {@code CloseableIterator<Solution[]>} with the paths to traverse
	 */
	private CloseableIterator<Solution[]> constructPaths(final Iterator<Solution> theEndEdges, Runnable theOnClose) {
		return new CloseableIterator.AbstractCloseableIterator<Solution[]>() {
			Iterator<Solution[]> mPaths = Collections.emptyIterator();

			@Override
			public void close() {
				theOnClose.run();
			}

			@Override
			protected Solution[] computeNext() {
				// End edges that yield no paths are skipped until one does or the edges run out.
				while (!mPaths.hasNext()) {
					if (!theEndEdges.hasNext()) {
						return endOfData();
					}
					mPaths = constructPaths(theEndEdges.next());
				}
				return mPaths.next();
			}
		};
	}

	@Override
	public String toString() {
		return "EagerPathOp";
	}
}
