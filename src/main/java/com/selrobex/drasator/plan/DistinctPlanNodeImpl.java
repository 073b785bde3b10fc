/*
 * Implements DISTINCT by mirroring its child: all variable sets and the sort type come from the
 * child, while cost and cardinality belong to this node. Both constructors are private, so new
 * nodes come only from the nested builder or from copy.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * Implementation of {@link DistinctPlanNode}: keeps the variables, sort and estimates of its child.
 */
final class DistinctPlanNodeImpl extends AbstractUnaryPlanNode implements DistinctPlanNode {

	private DistinctPlanNodeImpl(final PlanNode theArg, final double theCost, final Cardinality theCardinality) {
		// The six variable sets are read from the child once, at construction.
		super(theArg,
		      theCost,
		      theCardinality,
		      theArg.getSubjectVars(),
		      theArg.getPredicateVars(),
		      theArg.getObjectVars(),
		      theArg.getContextVars(),
		      theArg.getAssuredVars(),
		      theArg.getAllVars());
	}

	private DistinctPlanNodeImpl(final DistinctPlanNodeImpl theNode) {
		super(theNode);
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Distinct;
	}

	@Override
	public SortType getSortType() {
		// Read from the child on every call rather than stored.
		return getArg().getSortType();
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public UnaryPlanNodeBuilder<DistinctPlanNode> toBuilder() {
		// Building this builder again yields a node with the same child, cost and cardinality.
		return new DistinctPlanNodeBuilderImpl().arg(getArg()).cost(getCost()).cardinality(getCardinality());
	}

	@Override
	public DistinctPlanNode copy() {
		return new DistinctPlanNodeImpl(this);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		// Only another DistinctPlanNodeImpl can be equal to this node.
		return theObj instanceof DistinctPlanNodeImpl;
	}

	@Override
	public String toString() {
		return "Distinct(card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	static final class DistinctPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<DistinctPlanNode> {

		@Override
		protected DistinctPlanNode createNode() {
			return new DistinctPlanNodeImpl(mArg, mCost, mCardinality);
		}
	}
}
