/*
 * Estimates an inner binary join's size as the product of the children's cardinalities, divided by
 * the largest distinct-value count of any shared variable on either side. When the children share
 * no variable, the product itself, a cross product, is returned.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * A rough join estimate used when the statistics-based estimate is implausible: the textbook
 * formula |L| * |R| / max(V(L, x), V(R, x)) where x is the join variable with the most distinct
 * values on either side and V the estimated number of distinct values of a variable in a node. A
 * join without shared variables is a cross product. The estimate never exceeds the product of the
 * children, and its accuracy is at most {@link Accuracy#PROBABLY_OFF}.
 */
public final class AdHocCardinalityEstimator implements JoinCardinalityEstimator {

	@Override
	public Cardinality estimateInnerBinaryJoinCardinality(final Costs theCoster,
	                                                      final JoinPlanNode theJoin,
	                                                      final PlanVarInfo theVarInfo) throws IndexException {
		final PlanNode aLeft = theJoin.getLeft();
		final PlanNode aRight = theJoin.getRight();
		final Cardinality aLeftCard = aLeft.getCardinality();
		final Cardinality aRightCard = aRight.getCardinality();

		// The accuracy is the worst of the two children and PROBABLY_OFF, so it never claims to be
		// better than PROBABLY_OFF.
		final Accuracy aAccuracy = Accuracy.takeLessAccurate(Accuracy.takeLessAccurate(aLeftCard.accuracy(), aRightCard.accuracy()),
		                                                     Accuracy.PROBABLY_OFF);

		final double aProduct = aLeftCard.value() * aRightCard.value();
		final Set<Integer> aJoinVars = Sets.intersection(aLeft.getAllVars(), aRight.getAllVars());
		// A zero or negative product is clamped to 0, and with no shared variable the product is
		// returned whole.
		if (aJoinVars.isEmpty() || aProduct <= 0) {
			return Cardinality.of(Math.max(aProduct, 0), aAccuracy);
		}

		final IndexReader aReader = theCoster.getReader();
		// Starting at 1 keeps the divisor at least 1, so the result never exceeds the product.
		double aMaxDistinct = 1;
		for (int aVar : aJoinVars) {
			final double aDistinct = Math.max(DistinctValuesEstimator.estimate(aVar, aLeft, aReader),
			                                  DistinctValuesEstimator.estimate(aVar, aRight, aReader));
			if (aDistinct > aMaxDistinct) {
				aMaxDistinct = aDistinct;
			}
		}

		// Example: cardinalities 1000 and 200 give a product of 200000; a shared variable with 50
		// distinct values on the left and 400 on the right gives a divisor of 400, so the estimate
		// is 500.
		return Cardinality.of(Math.min(aProduct, aProduct / aMaxDistinct), aAccuracy);
	}
}
