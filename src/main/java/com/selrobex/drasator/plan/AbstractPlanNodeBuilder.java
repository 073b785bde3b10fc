/*
 * Gives plan node builders shared cost and cardinality state and a fixed build sequence. The
 * setters return this for chaining. build always runs validate before createNode, so a subclass
 * puts its checks in validate and can rely on them in createNode.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * Base of the plan node builders: holds the cost and cardinality, and builds by {@link #validate() validating}
 * then {@link #createNode() creating} the node.
 *
 * @param <T> the kind of node built
 */
public abstract class AbstractPlanNodeBuilder<T extends PlanNode> implements PlanNodeBuilder<T> {

	/**
	 * Infinite until set, so a node built without a cost reads as infinitely expensive.
	 */
	protected double mCost = Double.POSITIVE_INFINITY;

	/**
	 * UNKNOWN until set; resetCardinality returns to this same value.
	 */
	protected Cardinality mCardinality = Cardinality.UNKNOWN;

	/**
	 * The sort type of the node, for the builders of the nodes that keep one; null until set, each
	 * builder deciding what an unset sort type becomes.
	 */
	protected SortType mSortType;

	protected AbstractPlanNodeBuilder() {
	}

	@Override
	public PlanNodeBuilder<T> cost(final double theCost) {
		mCost = theCost;
		return this;
	}

	@Override
	public PlanNodeBuilder<T> cardinality(final Cardinality theCardinality) {
		mCardinality = theCardinality;
		return this;
	}

	@Override
	public double getCost() {
		return mCost;
	}

	@Override
	public Cardinality getCardinality() {
		return mCardinality;
	}

	/**
	 * Forgets the cardinality set so far, e.g. when the children of the node changed.
	 */
	protected void resetCardinality() {
		mCardinality = Cardinality.UNKNOWN;
	}

	/**
	 * Checks that the builder holds all that the node needs.
	 *
	 * @throws IllegalStateException if it does not
	 */
	protected void validate() {
		// nothing to check by default
	}

	/**
	 * Creates the node from the state of the builder, which was validated.
	 */
	protected abstract T createNode();

	@Override
	public T build() {
		// Validation comes first, so createNode never sees an incomplete builder; if validate
		// throws, no node is created.
		validate();
		return createNode();
	}
}
