/*
 * A leaf plan node whose only state is a set of variable ids. Each constructor routes through the
 * full one, which passes that set as both the assured and the all-variables set and leaves the
 * subject, predicate, object and context sets empty. Visitors reach it through its own visit
 * overload.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.Objects;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Special leaf node that will join an instance of an entire graph behind a variable, which is needed for zero length property paths,
 * implicit var-terms and other similar semantics where an instance with an arbitrary variable is required.
 */
public class AllNodesPlanNode extends AbstractPlanNode implements LeafNode {

	private final ImmutableSet<Integer> mVars;

	AllNodesPlanNode(AllNodesPlanNode theNode) {
		super(theNode);
		mVars = theNode.mVars;
	}

	AllNodesPlanNode(int theVar) {
		// With no cost or estimate supplied, the node starts at infinite cost and unknown
		// cardinality until a coster replaces them.
		this(Double.POSITIVE_INFINITY, Cardinality.UNKNOWN, ImmutableSet.of(theVar));
	}

	AllNodesPlanNode(ImmutableSet<Integer> theVars) {
		this(Double.POSITIVE_INFINITY, Cardinality.UNKNOWN, theVars);
	}

	AllNodesPlanNode(double theCost, Cardinality theCardinality, ImmutableSet<Integer> theVars) {
		// The same set fills both the assured and the all-variables slots, so every variable here
		// is always bound.
		super(theCost, theCardinality, ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), theVars, theVars);
		mVars = theVars;
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof AllNodesPlanNode;
	}

	@Override
	public PlanNodeType getType() {
		// The node reports the Top type, which also names it in toString.
		return PlanNodeType.Top;
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public AllNodesPlanNodeBuilder toBuilder() {
		// Only the variables are copied into the builder.
		return new AllNodesPlanNodeBuilder()
			.vars(mVars);
	}

	@Override
	public PlanNode copy() {
		return new AllNodesPlanNode(this);
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		// Exact class comparison rejects subclasses, and the superclass check must also pass
		// before the variables are compared.
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		if (!super.equals(other)) {
			return false;
		}
		final AllNodesPlanNode that = (AllNodesPlanNode) other;
		return mVars.equals(that.mVars);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), mVars);
	}

	@Override
	public String toString() {
		// For example, variables 3 and 5 with an unknown estimate print as Top(3,5) followed by
		// the cardinality in brackets.
		return "Top(" + Joiner.on(",").join(mVars) + ") [" + getCardinality() + "]";
	}

	public static final class AllNodesPlanNodeBuilder extends AbstractPlanNodeBuilder<AllNodesPlanNode> {

		private ImmutableSet<Integer> mVars;

		public AllNodesPlanNodeBuilder vars(ImmutableSet<Integer> theVars) {
			mVars = theVars;
			return this;
		}

		@Override
		protected void validate() {
			// The builder refuses an empty variable set.
			Preconditions.checkState(!mVars.isEmpty());
		}

		@Override
		protected AllNodesPlanNode createNode() {
			return new AllNodesPlanNode(mCost, mCardinality, mVars);
		}
	}
}
