/*
 * DESCRIBE node that yields statements about the resources coming from its child, found with a
 * describe strategy and bound to four variables. Its builder sets the strategy and the variables,
 * along with the usual child, cost and cardinality.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.describe.DescribeStrategy;

/**
 * DESCRIBE: the statements describing the resources given by its child, found with a {@link DescribeStrategy} and
 * bound to the subject, predicate, object and context variables.
 */
public interface DescribePlanNode extends UnaryPlanNode {

	int getSubjectVar();

	int getPredicateVar();

	int getObjectVar();

	int getContextVar();

	DescribeStrategy getDescribeStrategy();

	/**
	 * Returns the describe-specific builder, not a generic unary one, so the strategy and variable
	 * setters stay reachable.
	 */
	@Override
	DescribePlanNodeBuilder toBuilder();

	interface DescribePlanNodeBuilder extends UnaryPlanNodeBuilder<DescribePlanNode> {

		DescribePlanNodeBuilder strategy(DescribeStrategy theDescribeStrategy);

		/**
		 * The arguments follow the getter order: subject, predicate, object, context.
		 */
		DescribePlanNodeBuilder vars(int theSubj, int thePred, int theObj, int theContext);

		DescribePlanNodeBuilder using(DescribeStrategy theDescribeStrategy);

		@Override
		DescribePlanNodeBuilder arg(PlanNode theNode);

		@Override
		DescribePlanNodeBuilder cardinality(Cardinality theCardinality);

		@Override
		DescribePlanNodeBuilder cost(double theCost);
	}
}
