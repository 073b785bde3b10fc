/*
 * Requires up-to-date costs for every algebraic rewriter, so each subclass only implements
 * optimizeNode and inherits the result wrapping.
 */
package com.selrobex.drasator.plan.optimizer;

/**
 * Base of the optimizers that rewrite the plan algebraically (moving, sharing or removing patterns
 * between scopes and unions) based on the estimated cardinalities of the nodes, so they need
 * up-to-date costs on the incoming plan.
 */
abstract class AlgebraicRewriter extends NoUpdatePlanNodeOptimizer {

	@Override
	public boolean needsUpToDateCosts() {
		return true;
	}
}
