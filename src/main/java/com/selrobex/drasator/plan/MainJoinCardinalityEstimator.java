package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.function.Supplier;

/**
 * Main join estimation
 */
public final class MainJoinCardinalityEstimator implements JoinCardinalityEstimator {

	/**
	 * The supplier is invoked on every estimate; with the default constructor that creates a new
	 * AlgebraicCardinalityEstimator each call.
	 */
	private final Supplier<JoinCardinalityEstimator> mBaseEstimatorSuppler;


	MainJoinCardinalityEstimator() {
		this(AlgebraicCardinalityEstimator::new);
	}

	MainJoinCardinalityEstimator(final Supplier<JoinCardinalityEstimator> theBaseEstimatorSuppler) {
		mBaseEstimatorSuppler = theBaseEstimatorSuppler;
	}

	@Override
	public Cardinality estimateInnerBinaryJoinCardinality(final Costs theCoster,
	                                                      final JoinPlanNode theJoin,
	                                                      final PlanVarInfo theVarInfo) throws IndexException {
		final Cardinality aCardinality = mBaseEstimatorSuppler.get().estimateInnerJoinCardinality(theCoster, theJoin, theVarInfo);

		// Detect and correct if an inner join estimate from the base estimator exceeds the product of its children.
		// If the base estimate is at least mostly accurate, or the join contains a block bind join block, it is kept.
		final Cardinality aLeftCard = theJoin.getLeft().getCardinality();
		final Cardinality aRightCard = theJoin.getRight().getCardinality();
		// The check fires only when the base accuracy orders after MOSTLY_ACCURATE in Accuracy,
		// the estimate exceeds the product of the children, and no block bind join block is
		// present. For example, children of 10 and 20 allow at most 200, so 500 triggers the
		// fallback.
		if (Accuracy.MOSTLY_ACCURATE.compareTo(aCardinality.accuracy()) < 0 &&
            aCardinality.value() > aLeftCard.value() * aRightCard.value() &&
		    (!PlanNodes.find(theJoin, PlanNodes::isBbjBlock).isPresent())) {
			// A new AdHocCardinalityEstimator is created on every fallback.
			return new AdHocCardinalityEstimator().estimateInnerJoinCardinality(theCoster, theJoin, theVarInfo);
		}

		return aCardinality;
	}

	@Override
	public Cardinality estimateNaryJoinCardinality(final Costs theCoster, final NaryJoinPlanNode theJoin) {
		return mBaseEstimatorSuppler.get().estimateNaryJoinCardinality(theCoster, theJoin);
	}

	@Override
	public Cardinality estimateNaryJoinCardinality(final Costs theCoster, final ScopeNode theScope) {
		return mBaseEstimatorSuppler.get().estimateNaryJoinCardinality(theCoster, theScope);
	}
}
