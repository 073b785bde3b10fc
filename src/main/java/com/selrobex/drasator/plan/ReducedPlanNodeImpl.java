/*
 * Concrete REDUCED node, made through its nested builder or by copy. It passes its child through
 * unchanged for every variable set and for the sort order, so a parent sees the same bindings as
 * from the child. The node itself stores only the child, cost and cardinality.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * Implementation of {@link ReducedPlanNode}: keeps the variables, sort and estimates of its child.
 */
final class ReducedPlanNodeImpl extends AbstractUnaryPlanNode implements ReducedPlanNode {

	/**
	 * Every variable set is taken from the child, because reducing neither binds nor drops
	 * variables.
	 */
	private ReducedPlanNodeImpl(final PlanNode theArg, final double theCost, final Cardinality theCardinality) {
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

	private ReducedPlanNodeImpl(final ReducedPlanNodeImpl theNode) {
		super(theNode);
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Reduced;
	}

	/**
	 * Read from the child on every call rather than stored, so it always matches the current
	 * child.
	 */
	@Override
	public SortType getSortType() {
		return getArg().getSortType();
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public UnaryPlanNodeBuilder<ReducedPlanNode> toBuilder() {
		// The builder receives the child, cost and cardinality, which are all the state this node
		// holds.
		return new ReducedPlanNodeBuilderImpl().arg(getArg()).cost(getCost()).cardinality(getCardinality());
	}

	@Override
	public ReducedPlanNode copy() {
		return new ReducedPlanNodeImpl(this);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		// Used by the equality check of the base class to accept only other ReducedPlanNodeImpl
		// instances.
		return theObj instanceof ReducedPlanNodeImpl;
	}

	@Override
	public String toString() {
		// as explain writes a node without arguments (Distinct): its estimates follow in the explanation
		return "Reduced";
	}

	static final class ReducedPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<ReducedPlanNode> {

		@Override
		protected ReducedPlanNode createNode() {
			// Built from the child, cost and cardinality collected by the inherited setters.
			return new ReducedPlanNodeImpl(mArg, mCost, mCardinality);
		}
	}
}
