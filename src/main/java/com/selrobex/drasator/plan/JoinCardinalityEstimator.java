package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.ExecutionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves a cardinality estimate for a join.
 */
public interface JoinCardinalityEstimator {
	/**
	 * Shared by every implementation; the fallback in estimateInnerJoinCardinality logs its
	 * warning here.
	 */
	Logger LOGGER = LoggerFactory.getLogger(JoinCardinalityEstimator.class);

	/**
	 * Estimate the cardinality of the specified join.
	 * @param theCoster           the target costs.
	 * @param theJoin             the join to estimate.
	 * @param theVarInfo          variable information maintainer.
	 * @return                    the estimated cardinality
	 */
	default Cardinality estimateJoinCardinality(final Costs theCoster, final JoinPlanNode theJoin, final PlanVarInfo theVarInfo) {
		Cardinality aCardinality = estimateInnerJoinCardinality(theCoster, theJoin, theVarInfo);

		if (theJoin.isOuter()) {
			// If the inner portion (A') of the equation A' + B results in less tuples than the left hand side: A, use that
			// as the number of tuples - because outer joins produce *at least* LHS number of tuples
			double aExtraCardinality = aCardinality.value() - theJoin.getLeft().getCardinality().value();
			// Written as a negated comparison so a NaN difference also lands here. An outer join
			// yields at least as many rows as its left side, so an inner estimate of 40 against a
			// left of 100 returns the left's 100.
			if (!(aExtraCardinality > 0)) {
				return theJoin.getLeft().getCardinality();
			}

			// Without a constraint the inner estimate is returned unchanged. With one, inner 150
			// and left 100 give an extra 50; at selectivity 0.2 the result is 100 + 10 = 110,
			// keeping the inner estimate's accuracy.
			if (theJoin.getConstraint() != null) {
				// the extra solutions are scaled by the selectivity of the join constraint
				aExtraCardinality *= FilterSelectivityEstimator.estimateSelectivity(theCoster.getReader(), theVarInfo, theJoin.getConstraint(), theCoster.getExecutionContext());
				return Cardinality.of(theJoin.getLeft().getCardinality().value() + aExtraCardinality, aCardinality.accuracy());
			}
		}

		return aCardinality;
	}

	/**
	 * Estimate the cardinality of the specified n-ary join.
	 * @param theCoster           the target costs.
	 * @param theJoin             the join to estimate.
	 * @return                    the estimated cardinality
	 */
	default Cardinality estimateNaryJoinCardinality(final Costs theCoster, final NaryJoinPlanNode theJoin) {
		final ExecutionContext ctx = theCoster.getExecutionContext();
		return theCoster.getReader().getStatistics().getCardinality(theJoin.getChildNodes(), ctx.getConnection(), ctx);
	}

	/**
	 * Estimate the cardinality of the specified scope join.
	 * @param theCoster           the target costs.
	 * @param theScope            the join to estimate.
	 * @return                    the estimated cardinality
	 */
	default Cardinality estimateNaryJoinCardinality(final Costs theCoster, final ScopeNode theScope) {
		final ExecutionContext ctx = theCoster.getExecutionContext();
		return theCoster.getReader().getStatistics().getCardinality(theScope.getChildNodes(), ctx.getConnection(), ctx);
	}

	/**
	 * Calculate the inner join cardinality of the specified join.
	 * @param theCoster           the target costs.
	 * @param theJoin             the join to calculate the inner join cardinality for.
	 * @param theVarInfo          variable info.
	 * @return                    the cardinality.
	 */
	default Cardinality estimateInnerJoinCardinality(final Costs theCoster, final JoinPlanNode theJoin, final PlanVarInfo theVarInfo) {
		try {
			return estimateInnerBinaryJoinCardinality(theCoster, theJoin, theVarInfo);
		}
		catch (IndexException e) {
			LOGGER.warn("Exception during cardinality estimation", e);
			// On an index failure this falls back to the larger child cardinality, marked RANDOM.
			// For example, children of 30 and 500 give 500.
			return Cardinality.of(Math.max(theJoin.getLeft().getCardinality().value(), theJoin.getRight().getCardinality().value()),
							  Accuracy.RANDOM);
		}
	}

	/**
	 * Estimate the binary inner join cardinality for the specified join.
	 *
	 * @param theCoster           the target costs.
	 * @param theJoin             the JoinPlanNode to determine the estimate for.
	 * @param theVarInfo          variable info.
	 * @return                    the cardinality.
	 * @throws IndexException     if the estimation fails
	 */
	Cardinality estimateInnerBinaryJoinCardinality(final Costs theCoster, final JoinPlanNode theJoin, final PlanVarInfo theVarInfo) throws IndexException;
}
