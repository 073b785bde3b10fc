/*
 * Fluent builder contract for plan nodes: set cost and cardinality, read them back, then build,
 * which validates before it creates the node.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * Builder of a {@link PlanNode}.
 *
 * @param <T> the kind of node built
 */
public interface PlanNodeBuilder<T extends PlanNode> {

	/**
	 * Sets the estimated cost of the node.
	 */
	PlanNodeBuilder<T> cost(double theCost);

	/**
	 * Sets the estimated cardinality of the node.
	 */
	PlanNodeBuilder<T> cardinality(Cardinality theCardinality);

	/**
	 * Returns what was set, so estimators can read a builder's values before build.
	 */
	double getCost();

	Cardinality getCardinality();

	/**
	 * Validates the state of the builder and creates the node.
	 *
	 * @return the new node
	 * @throws IllegalStateException if the builder lacks what the node requires
	 */
	T build();
}
