/*
 * Generic builder for nodes with a single child. arg sets the child and getArg reads it back,
 * while cost and cardinality return the same builder type so calls chain.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * Builder of a {@link UnaryPlanNode}.
 *
 * @param <T> the kind of node built
 */
public interface UnaryPlanNodeBuilder<T extends UnaryPlanNode> extends PlanNodeBuilder<T> {

	UnaryPlanNodeBuilder<T> arg(PlanNode theArg);

	PlanNode getArg();

	@Override
	UnaryPlanNodeBuilder<T> cost(double theCost);

	@Override
	UnaryPlanNodeBuilder<T> cardinality(Cardinality theCardinality);
}
