/*
 * Adapts a plain tree rewrite to the optimizer result type: optimize checks its input, runs the
 * subclass's optimizeNode and pairs the new node with values read from the context.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Base of the optimizers that only rewrite the plan tree: subclasses implement
 * {@link #optimizeNode(PlanNode, OptimizationContext)}, and {@link #optimize} wraps its result with
 * the variable info and dataset of the context, unchanged (no update of the variable info), and a
 * result that can always be reused from the plan cache.
 */
public abstract class NoUpdatePlanNodeOptimizer implements PlanNodeOptimizer {

	@Override
	public abstract PlanNode optimizeNode(PlanNode theNode, OptimizationContext theContext) throws DrasatorException;

	@Override
	public OptimizationResult optimize(final PlanNode theNode, final OptimizationContext theContext) throws DrasatorException {
		// A null node fails with IllegalArgumentException before the subclass runs, so
		// optimizeNode implementations may assume a non-null input.
		Preconditions.checkArgument(theNode != null, "Plan node to be optimized should not be null");

		// The variable info and dataset are the context's values from before the rewrite, so this
		// wrapping fits only rewrites that leave the variables the plan binds as they were.
		return new OptimizationResult(optimizeNode(theNode, theContext),
		                              theContext.getPlanVarInfo(),
		                              theContext.getCachedActiveGraph().getQueryDataset(),
		                              true);
	}
}
