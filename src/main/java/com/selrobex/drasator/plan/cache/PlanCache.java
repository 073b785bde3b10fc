package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;

import java.util.function.Function;

/**
 * A cache of optimized query plans, keyed by the plans of the queries with their constants made canonical, so that a
 * query that differs from a previous one only by its constants can reuse its optimized plan.
 */
public interface PlanCache {

	/**
	 * @return whether no plan is cached
	 */
	boolean isEmpty();

	/**
	 * Removes the plan with the given key.
	 */
	void remove(PlanCacheKey theCacheKey);

	/**
	 * Gives the optimized plan of a query: a cached plan if one can be reused, else the plan optimized with the given
	 * optimizer (which is cached unless the cached plan is to be kept).
	 *
	 * @param theUnoptimizedPlan the plan of the query
	 * @param theContext         the optimization context
	 * @param theOptimizer       optimizes the plan
	 * @return the optimized plan and whether it was reused
	 */
	PlanReuseResult get(Plan theUnoptimizedPlan, OptimizationContext theContext, Function<Plan, OptimizationResult> theOptimizer);

	/**
	 * Removes all the plans.
	 */
	void clear();
}
