/*
 * Holds fluent builder state for two-child nodes, keeping left and right until the node is built.
 * validate runs the parent's checks first and then fails with IllegalStateException if either
 * operand is null.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import shadow.com.google.common.google.common.base.Preconditions;

public abstract class AbstractBinaryPlanNodeBuilder<T extends BinaryPlanNode> extends AbstractPlanNodeBuilder<T> implements BinaryPlanNodeBuilder<T> {
	protected PlanNode mLeft;

	protected PlanNode mRight;

	@Override
	public BinaryPlanNodeBuilder<T> right(final PlanNode theRight) {
		mRight = theRight;
		return this;
	}

	@Override
	public BinaryPlanNodeBuilder<T> left(final PlanNode theLeft) {
		mLeft = theLeft;
		return this;
	}

	@Override
	public BinaryPlanNodeBuilder<T> cardinality(final Cardinality theCardinality) {
		// The cast keeps the binary builder type, so left and right can still be chained after
		// cardinality or cost.
		return (BinaryPlanNodeBuilder<T>) super.cardinality(theCardinality);
	}

	@Override
	public BinaryPlanNodeBuilder<T> cost(final double theCost){
		return (BinaryPlanNodeBuilder<T>) super.cost(theCost);
	}

	@Override
	public PlanNode getLeft() {
		return mLeft;
	}

	@Override
	public PlanNode getRight() {
		return mRight;
	}

	@Override
	protected void validate() {
		super.validate();
		Preconditions.checkState(mLeft != null, "Binary node must have a left argument");
		Preconditions.checkState(mRight != null, "Binary node must have a right argument");
	}
}
