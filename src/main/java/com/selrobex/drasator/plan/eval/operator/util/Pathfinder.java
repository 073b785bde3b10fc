/*
 * Finds every shortest path between two fixed nodes, where one step is any solution of a query
 * template that binds the start variable to a node and the end variable to a neighbour. The
 * constructor optimizes that template once. findNodesInPath then runs a level-by-level
 * breadth-first search: it rebinds the start value to each queued node and records, for each node
 * it reaches, the depth and the solutions that reached it at that depth. constructPaths walks
 * those records back from the end node and builds each path as a list of solutions.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.drasator.stark.Value;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A class that implements shortest path search using a breadth-first algorithm.
 */
public final class Pathfinder {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Pathfinder.class);
	
	/**
	 * Default optimization pipeline, run by optimize on the rewritten template.
	 */
	private final OptimizationPipeline mOptimizationPipeline = OptimizationPipeline._default()
	                                                                                .build();

	protected final ExecutionContext mExecutionContext;
	
	private Constant mPathStart;
	private Constant mPathEnd;
	
	/**
	 * Variable names are ints, and Solution.get takes these ints to read each binding.
	 */
	private int mStartVar;
	private int mEndVar;

	private final QueryTerm mContext;
	protected final CachedActiveGraph mCachedActiveGraph;
	private final QueryDataset.Scope mPathScope;

	protected final PlanNode mPathExpr;
	/**
	 * Upper bound on path length in steps; once this many levels have been expanded without
	 * reaching the end, the search reports no path.
	 */
	private final long mMaxLength;
	/**
	 * Variable info of the optimized template, reused by translate so that per-node plans are not
	 * optimized again.
	 */
	protected PlanVarInfo mVarInfo;
	
	public Pathfinder(ExecutionContext theExecutionCxt, PlanNode thePathExpr, Variable theStartVar, Constant theStartNode,
                      Variable theEndVar, Constant theEndNode, long theMaxLength, QueryTerm theContext,
                      QueryDataset theQueryDataset, QueryDataset.Scope thePathScope) {
		mExecutionContext = theExecutionCxt;
		mMaxLength = theMaxLength;
		mContext = theContext;
		mPathScope = thePathScope;
		mCachedActiveGraph = CachedActiveGraph.of(theQueryDataset);
		mPathStart = theStartNode;
		mPathEnd = theEndNode;
		mStartVar = theStartVar.getName();
		mEndVar = theEndVar.getName();

		// replace the end constant with the end variable and restrict the start variable to the start value
		Variable aTempVar = Expressions.variable(mEndVar);
		// The end constant becomes the end variable so each run returns every neighbour; the start
		// constant stays as a placeholder that findNodesInPath swaps for the current node, which
		// also rewrites it inside this equality filter.
		PlanNode aTemplateNode = PlanNodeVarReplacer.create().constant(mPathEnd.getValue().value(), aTempVar).replace(thePathExpr);
		aTemplateNode = PlanNodes.filter(Expressions.eq(Expressions.variable(mStartVar), Expressions.constant(mPathStart.getValue().value())), aTemplateNode);

		Plan aOptimizationResult = optimize(aTemplateNode).getPlan();
		mPathExpr = aOptimizationResult.getNode();
		mVarInfo = aOptimizationResult.getVarInfo();
	}

    /**
     * Returns an empty set when findNodesInPath reports -1, meaning the end is unreachable within
     * mMaxLength steps; otherwise the map it filled is handed to constructPaths.
     */
    public synchronized Set<List<Solution>> findShortestPath() throws IllegalArgumentException, DrasatorException {
        Map<Long, PathInfo> pathInfos = Maps.newHashMap();

        int length = findNodesInPath(pathInfos);

        if (length <= 0) {
            return ImmutableSet.of();
        }

        return constructPaths(mPathEnd.getIndex(), length, pathInfos);

    }



	/**
     * Construct the returned paths using the path info, starting from the end node
     * 
     * @param theEndNode the end node id
     * @param theLength the length of the path
     * @param theInfos the cached path info
     * @return the set of paths
     * @throws DrasatorException
     */
    private Set<List<Solution>> constructPaths(long theEndNode, int theLength, Map<Long, PathInfo> theInfos) throws DrasatorException {
        Set<List<Solution>> aPaths = Sets.newHashSet();
        // The array has one slot per step and is filled from the last index down, so index 0 ends
        // up holding the step out of the start node.
        constructPaths(theEndNode, theLength - 1, new Solution[theLength], aPaths,
                       theInfos);
        return aPaths;
    }

    private void constructPaths(Long theNode, int theIndex, Solution[] thePath, Set<List<Solution>> thePaths,
                                Map<Long, PathInfo> theInfos) throws DrasatorException {
        // All slots are filled; the array is copied because sibling branches keep overwriting the
        // same array.
        if (theIndex < 0) {
            thePaths.add(ImmutableList.copyOf(thePath));
        }
        else {
            PathInfo aInfo = theInfos.get(theNode);
            // Each recorded predecessor solution starts a branch, and its start binding names the
            // node one step earlier; e.g. if the end was reached at depth 2 from nodes a and b,
            // each reached from the start, two paths result.
            for (Solution aSolution : aInfo.previousNodes) {
                thePath[theIndex] = aSolution;
                long aStartNode = aSolution.get(mStartVar);
                constructPaths(aStartNode, theIndex - 1, thePath, thePaths, theInfos);
            }

        }
    }

    private int findNodesInPath(Map<Long, PathInfo> thePaths) {
        int aDepth = 0;
        final long aEndNode = mPathEnd.getIndex();
        Deque<Long> aQueue = new ArrayDeque<>();
        // Long.MAX_VALUE acts as a level separator: each time it is dequeued, one whole depth has
        // been processed.
        Long aMarker = Long.MAX_VALUE;
        aQueue.add(aMarker);
        aQueue.add(mPathStart.getIndex());
        
        boolean aResult = false;
        int aVisited = 0;

        while (!aQueue.isEmpty()) {
            Long aSource = aQueue.remove();
            if (Objects.equals(aSource, aMarker)) {
                LOGGER.debug("Depth: {} Visited: {} Queued: {}", aDepth, aVisited, aQueue.size());
                // The end was seen during the level just finished, so that depth is the shortest
                // length; e.g. a direct step from start to end returns 1.
                if (aResult) {
                    return aDepth;
                }
                
                // The marker is re-queued at every level, so the search ends here once the bound is
                // reached or no nodes remain.
                if (aDepth >= mMaxLength || aQueue.isEmpty()) {

                	return -1;
                }
                else {
	                // Depth grows before any node of the next level is expanded, so neighbours of
	                // the start node are recorded at depth 1.
	                aDepth++;
	                aQueue.add(aMarker);
	                continue;
                }
            }
            
            aVisited++;

            // rebind start to current node and run given query
            Value sourceValue = mExecutionContext.getMappings().getValue(aSource);
            // Putting the current node in place of the start placeholder turns the template's
            // equality filter into a restriction to that node.
            PlanNode aNode = PlanNodeVarReplacer.create().constant(mPathStart.getValue().value(),
                                                                   Expressions.constant(sourceValue, aSource))
                                                         .replace(mPathExpr);
            try (Operator aTuples = translate(aNode)) {
                while (aTuples.hasNext()) {
                    Solution aSoln = aTuples.next();
                    
                    long aNextNode = aSoln.get(mEndVar);
                    
                    PathInfo aPathInfo = thePaths.get(aNextNode);
                    boolean aVisit = aPathInfo == null;
                    if (aVisit) {
                        aPathInfo = new PathInfo(aDepth);
                        thePaths.put(aNextNode, aPathInfo);
                    }
                    
                    // A node first reached at an earlier level keeps its shorter depth and gets no
                    // extra predecessors; one reached several times within the same level collects
                    // every solution, which keeps all equally short routes.
                    if (aPathInfo.depth != aDepth) {
                        continue;
                    }

                    aPathInfo.addPrevious(aSoln);

                    // The end node is never queued; the search finishes the current level so that
                    // all equally short routes to it are recorded.
                    if (aNextNode == aEndNode) {
                        aResult = true;
                    }
                    else if(aDepth < mMaxLength && aVisit) {
	                	aQueue.add(aNextNode);
                    }
                }
            }
        }
        
        return -1;
    }

    
	/**
	 * Builds a plan over the cached active graph's dataset and runs the default pipeline with an
	 * execution context copied for that plan.
	 */
	protected OptimizationResult optimize(PlanNode theNode) {
		Plan aPlan = Plan.create(theNode, mCachedActiveGraph.getQueryDataset());
		return mOptimizationPipeline.execute(aPlan, OptimizationContext.create(mExecutionContext.copyFor(aPlan)));
	}
    
	/**
	 * Uses the stored mVarInfo instead of optimizing again; the caller closes the returned
	 * operator.
	 */
	protected Operator translate(PlanNode theNode) {
		return mExecutionContext.copyFor(Plan.create(theNode, mCachedActiveGraph.getQueryDataset(), mVarInfo)).translate();
	}


    /**
     * Per reached node: the BFS depth at which it was first reached and the solutions that reached
     * it at that depth.
     */
    private static class PathInfo {
        private final int depth;
        private final List<Solution> previousNodes = Lists.newArrayListWithCapacity(2);

        private PathInfo(int theDepth) {
            this.depth = theDepth;
        }

        public void addPrevious(Solution theSolution) {
            // Stores the result of copy() rather than the instance the operator returned.
            previousNodes.add(theSolution.copy());
        }
    }

}
