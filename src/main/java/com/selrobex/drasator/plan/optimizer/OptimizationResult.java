/*
 * Carries what one optimizer step yields: the rewritten node, its variable info, its dataset, the
 * plan-cache reuse decision and the optimizers to run next. Every constructor ends in the
 * five-argument one, so the handling of the optimizer list happens in one place. The shorter forms
 * derive one part: the dataset from a cached active graph or from a plan, or the reuse function
 * from a boolean. All fields are final and set once, and getPlan reassembles a plan from them when
 * asked.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;

import java.util.Collections;
import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * The result of an optimizer: the optimized node with its variables and dataset, the function telling whether the
 * optimized plan can be reused (from the plan cache) for another query, and the optimizers to run next on it.
 */
public final class OptimizationResult {

	private final PlanNode mNode;

	private final PlanVarInfo mVarInfo;

	private final QueryDataset mDataset;

	private final ReuseDecisionFunction mReuseFunction;

	private final List<PlanNodeOptimizer> mDownstreamOptimizers;

	public OptimizationResult(final PlanNode theNode,
	                          final PlanVarInfo theVarInfo,
	                          final QueryDataset theDataset,
	                          final ReuseDecisionFunction theReuseFunction,
	                          final List<PlanNodeOptimizer> theDownstreamOptimizers) {
		mNode = theNode;
		mVarInfo = theVarInfo;
		mDataset = theDataset;
		mReuseFunction = theReuseFunction;
		// A null list becomes the empty list and any other list is copied into an immutable one.
		// The field is therefore never null, cannot be changed through getDownstreamOptimizers,
		// and does not see later changes to the caller's list.
		mDownstreamOptimizers = theDownstreamOptimizers == null
		                        ? Collections.emptyList()
		                        : ImmutableList.copyOf(theDownstreamOptimizers);
	}

	public OptimizationResult(final PlanNode theNode,
	                          final PlanVarInfo theVarInfo,
	                          final QueryDataset theDataset,
	                          final ReuseDecisionFunction theReuseFunction) {
		this(theNode, theVarInfo, theDataset, theReuseFunction, Collections.emptyList());
	}

	public OptimizationResult(final PlanNode theNode,
	                          final PlanVarInfo theVarInfo,
	                          final CachedActiveGraph theActiveGraph,
	                          final ReuseDecisionFunction theReuseFunction) {
		// The active graph is dereferenced at once, so it must not be null; only its query dataset
		// is kept.
		this(theNode, theVarInfo, theActiveGraph.getQueryDataset(), theReuseFunction);
	}

	/**
	 * @param theReusable whether the result can always be reused, or never
	 */
	public OptimizationResult(final PlanNode theNode,
	                          final PlanVarInfo theVarInfo,
	                          final QueryDataset theDataset,
	                          final boolean theReusable) {
		this(theNode, theVarInfo, theDataset, theReusable ? ReuseDecisionFunctions.ALWAYS_REUSE : ReuseDecisionFunctions.NEVER_REUSE);
	}

	public OptimizationResult(final Plan thePlan, final ReuseDecisionFunction theReuseFunction) {
		// Unpacks the plan into its three parts; getPlan puts them back together, though
		// Plan.create takes the dataset before the variable info.
		this(thePlan.getNode(), thePlan.getVarInfo(), thePlan.getQueryDataset(), theReuseFunction);
	}

	/**
	 * @return the optimized plan
	 */
	public Plan getPlan() {
		// Plan.create is called on every call; nothing here keeps the result.
		return Plan.create(mNode, mDataset, mVarInfo);
	}

	public PlanNode getPlanNode() {
		return mNode;
	}

	public PlanVarInfo getVarInfo() {
		return mVarInfo;
	}

	public QueryDataset getDataset() {
		return mDataset;
	}

	public ReuseDecisionFunction getReuseFunction() {
		return mReuseFunction;
	}

	/**
	 * @return the optimizers to run on the result before the remaining ones
	 */
	public List<PlanNodeOptimizer> getDownstreamOptimizers() {
		return mDownstreamOptimizers;
	}
}
