/*
 * Carries the result of a plan-cache lookup: the plan to run, the ReuseDecision, the cache key and
 * a map from the query's constants to those of the cached plan. The static factories fix the
 * combinations. of gives New with neither key nor map, reused gives Reused, and notReused takes
 * any decision. copyFor swaps in another plan and keeps the rest. All fields are final, so a
 * result never changes after construction.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.filter.expr.Constant;

import java.util.function.UnaryOperator;

/**
 * The optimized plan of a query, with whether it was taken from the plan cache.
 */
public final class PlanReuseResult {

	private final Plan mOptimizedPlan;

	private final ReuseDecision mDecision;

	private final PlanCacheKey mPlanCacheKey;

	/**
	 * Maps the constants of the query to those of the cached plan that was reused; null when no plan was reused.
	 */
	private final UnaryOperator<Constant> mInverseMap;

	/**
	 * Always leaves the inverse map null, whatever decision is passed.
	 */
	public PlanReuseResult(final Plan theOptimizedPlan, final ReuseDecision theDecision, final PlanCacheKey thePlanCacheKey) {
		this(theOptimizedPlan, theDecision, thePlanCacheKey, null);
	}

	private PlanReuseResult(final Plan theOptimizedPlan,
	                        final ReuseDecision theDecision,
	                        final PlanCacheKey thePlanCacheKey,
	                        final UnaryOperator<Constant> theInverseMap) {
		mOptimizedPlan = theOptimizedPlan;
		mDecision = theDecision;
		mPlanCacheKey = thePlanCacheKey;
		mInverseMap = theInverseMap;
	}

	/**
	 * @return the result for a plan that did not go through the plan cache
	 */
	public static PlanReuseResult of(final Plan thePlan) {
		// Neither key nor map, so getPlanCacheKey and getInverseMap both return null for such a
		// result.
		return new PlanReuseResult(thePlan, ReuseDecision.New, null, null);
	}

	/**
	 * @return the result for a cached plan that was reused
	 */
	public static PlanReuseResult reused(final Plan thePlan, final PlanCacheKey theKey, final UnaryOperator<Constant> theInverseMap) {
		return new PlanReuseResult(thePlan, ReuseDecision.Reused, theKey, theInverseMap);
	}

	/**
	 * @return the result for a cached plan that was not reused
	 */
	public static PlanReuseResult notReused(final Plan thePlan,
	                                        final ReuseDecision theDecision,
	                                        final PlanCacheKey theKey,
	                                        final UnaryOperator<Constant> theInverseMap) {
		// The inverse map given here is stored as it is, even though the decision is not Reused.
		return new PlanReuseResult(thePlan, theDecision, theKey, theInverseMap);
	}

	/**
	 * @return the given result with another plan
	 */
	public static PlanReuseResult copyFor(final PlanReuseResult theResult, final Plan thePlan) {
		// The decision, key and inverse map stay attached to the new plan, so later readers still
		// see how it came out of the cache.
		return new PlanReuseResult(thePlan, theResult.mDecision, theResult.mPlanCacheKey, theResult.mInverseMap);
	}

	public Plan getOptimizedPlan() {
		return mOptimizedPlan;
	}

	public ReuseDecision getDecision() {
		return mDecision;
	}

	/**
	 * @return the key of the plan in the plan cache, or null
	 */
	public PlanCacheKey getPlanCacheKey() {
		return mPlanCacheKey;
	}

	/**
	 * @return the map of the constants of the query to those of the reused plan, or null if no plan was reused
	 */
	public UnaryOperator<Constant> getInverseMap() {
		return mInverseMap;
	}
}
