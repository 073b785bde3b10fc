/*
 * Plan node ordering its child's solutions by a single variable id, configured through
 * SortNodeBuilder.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * Sorts the solutions of its child by one variable (its sort key).
 */
public interface SortPlanNode extends UnaryPlanNode {

	@Override
	SortNodeBuilder toBuilder();

	@Override
	SortPlanNode copy();

	/**
	 * Every setter returns SortNodeBuilder, so arg, sort, cost and cardinality chain without
	 * casts.
	 */
	interface SortNodeBuilder extends UnaryPlanNodeBuilder<SortPlanNode> {

		@Override
		SortNodeBuilder arg(PlanNode theNode);

		/**
		 * @param theSortKey the variable to sort by
		 */
		SortNodeBuilder sort(int theSortKey);

		@Override
		SortNodeBuilder cardinality(Cardinality theCardinality);

		@Override
		SortNodeBuilder cost(double theCost);
	}
}
