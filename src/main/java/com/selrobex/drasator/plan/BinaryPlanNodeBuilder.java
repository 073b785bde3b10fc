/*
 * Builder for two-child nodes: it sets and reads both children, and it redeclares cost and
 * cardinality so chained calls keep the binary builder type.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * Builder of a {@link BinaryPlanNode}.
 *
 * @param <T> the kind of node built
 */
public interface BinaryPlanNodeBuilder<T extends BinaryPlanNode> extends PlanNodeBuilder<T> {

	BinaryPlanNodeBuilder<T> left(PlanNode theLeft);

	BinaryPlanNodeBuilder<T> right(PlanNode theRight);

	PlanNode getLeft();

	PlanNode getRight();

	@Override
	BinaryPlanNodeBuilder<T> cost(double theCost);

	@Override
	BinaryPlanNodeBuilder<T> cardinality(Cardinality theCardinality);
}
