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
import java.util.function.Predicate;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Evaluates shortest paths lazily as a state machine. NextStart picks a start node, NextEnd
 * gathers that search's end edges, NextPath emits the paths built from them, and End stops.
 */
final class LazyPathOp extends AbstractPathOp<AbstractLazyPathSearch> {

    private enum State {
        /**
         * In the process of finding the next starting node for the search
         */
        NextStart,

        /**
         * In the process of finding the next path for the current starting node
         */
        NextPath,

        /**
         * In the process of iterating over the possible target nodes for the current starting node
         */
        NextEnd,

        /**
         * There are no more paths
         */
        End,
    }

    /**
     * The current state of the path iterator
     */
    private State mState = State.NextStart;

    LazyPathOp(final ExecutionContext theExecCxt, PathPlanNode thePathNode, PlanVarInfo theVarInfo,
                StartNodeIterator thePathStartNodes, PathEndPredicate thePathEndPredicate, QueryDataset theQueryDataset,
                SolutionSequenceProvider theSequenceProvider, MemoryOptions theMemoryOptions) {
        super(theExecCxt, thePathNode, theVarInfo, thePathStartNodes, thePathEndPredicate, theQueryDataset, theSequenceProvider, theMemoryOptions);

        // Only shortest-path searches can be evaluated lazily.
        Preconditions.checkArgument(thePathNode.isShortest(), "ALL PATH queries cannot be evaluated lazily");
    }

    @Override
    public PathPlanNode.Evaluation getEvaluationStrategy() {
        return PathPlanNode.Evaluation.lazy;
    }

    /**
     * The state is returned to NextStart so iteration starts again from the first start node.
     */
    @Override
    protected void performReset() {
        super.performReset();

        // reset solution state
        mState = State.NextStart;
    }

    /**
     * If the current search has no end edges, there is nothing to emit, and the next start node is
     * taken.
     */
    private void nextEnd() {
        Iterator<Solution> endEdges = mSearch.getEndEdges();

        if (endEdges.hasNext()) {
            mFoundPaths = constructPaths(endEdges, () -> {});
            mState = State.NextPath;
        } else {
            mFoundPaths = CloseableIterator.empty();
            mState = State.NextStart;
        }
    }

    /**
     * Get the next path for a start node.  Returns {@code null} if there are no more paths for the search.
     */
    private Solution nextPath() {
        // there are more paths for the current search
        if (mFoundPaths.hasNext()) {
            // A path is an array of edge solutions. The start comes from its first edge and the
            // end from its last, so the array must not be empty.
            Solution[] path = mFoundPaths.next();

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("path: {}", Arrays.toString(path));
            }

            // set the start and end nodes of the path
            mSolution.set(mStartVar, path[0].get(mStartVar));
            mSolution.set(mEndVar, path[path.length - 1].get(mEndVar));

            // mSolution is reused for every path, so it must be filled in before each path is
            // stored.
            return storePath(mSolution, path);
        }

        // Once the paths are exhausted they are closed. Returning null makes the loop continue
        // with NextEnd.
        mFoundPaths.close();
        mState = State.NextEnd;

        return null;
    }

    /**
     * Get the next start node or set the state of the iterator to {@link State#End} if there are none left.
     */
    private void nextStart() {
        // There are more start nodes
        if (mPathStarts.hasNext()) {
            nextStart(mPathStarts.next());
        } else {
            // With no start nodes left the operator is finished.
            mState = State.End;
        }
    }

    @Override
    void nextStart(long theStart) {
        // The previous start is kept so that mOptimizedPath can be reused for the new start.
        long aPreviousStart = mCurrentPathStart;
        mCurrentPathStart = theStart;
        // The next step reads the end edges of the search created below.
        mState = State.NextEnd;

        if (mOptimizedPath != null) {
            mOptimizedPath = reuse(aPreviousStart, mCurrentPathStart);
        }

        initSearch();
    }

    /**
     * Get a function that maps from a node to a closeable iterator of existing edges from the node, i.e. edges found in the provided {@code pathInfoMap}.
     */
    private LongFunction<CloseableIterator<Solution>> getExistingNeighbors(PathInfoMap pathInfoMap) {
        // An edge is kept only if its end node has an entry in the map and that entry already
        // lists the edge.
        Predicate<Solution> existingOnly = e -> {
            long neighbor = e.get(mEndVar);
            PathInfo aExistingPath = pathInfoMap.apply(neighbor);
            return aExistingPath != null && aExistingPath.getEdges().contains(e);
        };

        return n -> CloseableIterator.filter(getNeighborsForNode(n), existingOnly);
    }

    /**
     * Create a search using the specified path info map and queue and with neighbors provided by the specified function
     */
    private AbstractLazyPathSearch createSearch(PathInfoMap pathInfoMap, LongFIFOQueue todoQueue, LongFunction<CloseableIterator<Solution>> neighborFn) {
        // A cyclic path ends where it starts. Otherwise the end is the predicate's constant, and 0
        // selects a general search with no fixed end.
        final long aEnd = mCyclic? mCurrentPathStart : mEndPredicate.asConstant();

        if (aEnd != 0) {
            return new LazyFixedEndPathSearch(mCurrentPathStart, aEnd, mStartVar, mEndVar, mMaxLength, mOnlyShortest, neighborFn, pathInfoMap, todoQueue, mExecutionContext.getMonitor());
        }

        return new LazyGeneralPathSearch(mCurrentPathStart, mEndPredicate, mStartVar, mEndVar, mMaxLength, mOnlyShortest, neighborFn, pathInfoMap, todoQueue, mExecutionContext.getMonitor());
    }

    private void initSubSearch(PathInfoMap pathInfoMap) {
        mSearch = createSearch(new MemoryPathInfoMap(), mQueueFactory.get(), getExistingNeighbors(pathInfoMap));
        mSearch.setMappings(mExecutionContext.getMappings());
    }

    private void initSearch() {
        PathInfoMap aPathInfos;
        LongFIFOQueue aQueue;

        // The existing path map and queue are cleared and reused instead of allocating new ones
        // for each start node.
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

        mSearch = createSearch(aPathInfos, aQueue, getNeighbors());
        mSearch.setMappings(mExecutionContext.getMappings());
    }

    /**
     * Emits the paths for one end edge at a time and moves to the next edge when they run out.
     * Iteration ends when both are exhausted.
     */
    private CloseableIterator<Solution[]> constructPaths(Iterator<Solution> theEndEdges, Runnable theOnClose) {
        return new CloseableIterator.AbstractCloseableIterator<Solution[]>() {
            Iterator<Solution[]> mPaths = Collections.emptyIterator();
            CloseableIterator<Solution[]> mCompoundPaths = CloseableIterator.empty();

            @Override
            public void close() {
                theOnClose.run();
                mCompoundPaths.close();
            }

            @Override
            protected Solution[] computeNext() {
                while (!mCompoundPaths.hasNext()) {
                    mCompoundPaths.close();
                    if (mPaths.hasNext()) {
                        return mPaths.next();
                    }
                    else if (!theEndEdges.hasNext()) {
                        return endOfData();
                    }
                    else {
                        Solution aLastEdge = theEndEdges.next();
                        mPaths = constructPaths(aLastEdge);
                    }
                }
                return mCompoundPaths.next();
            }};
    }

    /**
     * Compute a solution to the requested path.
     */
    @Override
    protected Solution computeNextInternal() throws OperatorException {
        checkCanceled();

        // Steps the state machine until a path is produced or End is reached. aNext is reset on
        // every iteration.
        for (Solution aNext = null; true; aNext = null) {
            switch (mState) {
                case NextStart:
                    nextStart();
                    break;
                case NextPath:
                    aNext = nextPath();
                    break;
                case NextEnd:
                    nextEnd();
                    break;
                case End:
                    // use endOfData here to make it terminate the hasNext
                    endOfData();
                    return null;
            }

            // Next path for a start node was found -- return the next solution
            if (aNext != null) {
                return aNext;
            }

            // Need to get the next path
        }
    }

    @Override
    public String toString() {
        return "LazyPathOp";
    }
}
