/*
 * Unary node whose sort order is set explicitly through its builder rather than inherited from the
 * child; the builder redeclares its setters so chains keep this builder type.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * A unary node whose sort order is set on it (a sort by one of the variables it keeps) rather than taken from its
 * child as is.
 */
public interface ConstantSortedPlanNode extends UnaryPlanNode {

	@Override
	ConstantSortedPlanNodeBuilder<? extends ConstantSortedPlanNode> toBuilder();

	interface ConstantSortedPlanNodeBuilder<T extends ConstantSortedPlanNode> extends UnaryPlanNodeBuilder<T> {

		/**
		 * Sets the sort order that the built node reports.
		 */
		ConstantSortedPlanNodeBuilder<T> sortType(SortType theSortType);

		@Override
		ConstantSortedPlanNodeBuilder<T> arg(PlanNode theArg);

		@Override
		ConstantSortedPlanNodeBuilder<T> cost(double theCost);

		@Override
		ConstantSortedPlanNodeBuilder<T> cardinality(Cardinality theCardinality);
	}
}
