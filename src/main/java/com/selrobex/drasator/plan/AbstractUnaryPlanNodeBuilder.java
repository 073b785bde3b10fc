/*
 * Holds fluent builder state for one-child nodes, with arg holding the child. validate runs the
 * parent's checks and then fails with IllegalStateException if the child is null.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import shadow.com.google.common.google.common.base.Preconditions;

public abstract class AbstractUnaryPlanNodeBuilder<T extends UnaryPlanNode> extends AbstractPlanNodeBuilder<T> implements UnaryPlanNodeBuilder<T> {

    protected PlanNode mArg;

    protected AbstractUnaryPlanNodeBuilder() {
    }

    protected AbstractUnaryPlanNodeBuilder(final T theNode) {
    	// Seeds the builder with the existing node's child instance. Cost and cardinality are not
    	// taken from the node here.
    	mArg = theNode.getArg();
    }

    @Override
    public UnaryPlanNodeBuilder<T> arg(PlanNode theNode) {
        mArg = theNode;
        return this;
    }

    @Override
    public PlanNode getArg() {
        return mArg;
    }

    @Override
    public UnaryPlanNodeBuilder<T> cost(final double theCost) {
        // The cast keeps the unary builder type, so arg can still be chained after cost or
        // cardinality.
        return (UnaryPlanNodeBuilder<T>) super.cost(theCost);
    }

    @Override
    public UnaryPlanNodeBuilder<T> cardinality(final Cardinality theCardinality) {
    	return (UnaryPlanNodeBuilder<T>) super.cardinality(theCardinality);
    }

    @Override
    protected void validate() {
        super.validate();
        Preconditions.checkState(mArg != null, "Unary nodes must have a child");
    }
}
