/*
 * Holds one cache entry and translates constants between the query it was built for and a new
 * query by going through canonical constants. Each side's CanonicalConstantMap turns its own
 * constants into canonical ones and back. getInverseMap goes from the new query through the
 * canonical form to this entry. isReusableFor builds the opposite direction and gives both maps,
 * with the plan, to the decision function. Because isReusableFor takes the inverse map as a
 * parameter, that map has to exist before the call, for example from getInverseMap.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.filter.expr.Constant;

import java.util.function.UnaryOperator;

/**
 * A plan in the plan cache: the optimized plan with its constants replaced by canonical ones, the function deciding
 * whether it can be reused for a query, and the map of the constants of the query it was made for.
 */
final class CachedPlan {

	private final Plan mOptimizedPlan;

	private final ReuseDecisionFunction mDecisionFunction;

	private final CanonicalConstantMap mConstantMap;

	CachedPlan(final Plan theCanonicalPlan, final ReuseDecisionFunction theDecisionFunction, final CanonicalConstantMap theConstantMap) {
		mOptimizedPlan = theCanonicalPlan;
		mDecisionFunction = theDecisionFunction;
		mConstantMap = theConstantMap;
	}

	/**
	 * @return the optimized plan, with canonical constants
	 */
	Plan getOptimizedPlan() {
		return mOptimizedPlan;
	}

	/**
	 * @param theContext the context of a new query
	 * @return the map of the constants of the new query to those of the query this plan was made for
	 */
	UnaryOperator<Constant> getInverseMap(final PlanCacheContext theContext) {
		final UnaryOperator<Constant> aToCanonical = theContext.getConstantMap().getCanonicalizer();
		final UnaryOperator<Constant> aFromCanonical = mConstantMap.getDecanonicalizer();
		// Example: if the new query's constant :b canonicalizes to c1 and this entry
		// decanonicalizes c1 to :a, then :b maps to :a.
		return theConstant -> aFromCanonical.apply(aToCanonical.apply(theConstant));
	}

	/**
	 * @param theContext    the context of a new query
	 * @param theInverseMap the map of the constants of the new query to those of this plan
	 * @return whether this plan can be reused for the new query
	 */
	ReuseDecision isReusableFor(final PlanCacheContext theContext, final UnaryOperator<Constant> theInverseMap) {
		final UnaryOperator<Constant> aToCanonical = mConstantMap.getCanonicalizer();
		final UnaryOperator<Constant> aFromCanonical = theContext.getConstantMap().getDecanonicalizer();
		// This is the opposite direction to the inverse map: constants of this cached plan are
		// mapped to those of the new query.
		final UnaryOperator<Constant> aConstantMap = theConstant -> aFromCanonical.apply(aToCanonical.apply(theConstant));

		// Whether the result is Reused, ReplaceNotReused or KeepNotReused is decided entirely by
		// the stored function.
		return mDecisionFunction.decide(theContext, mOptimizedPlan, aConstantMap, theInverseMap);
	}
}
