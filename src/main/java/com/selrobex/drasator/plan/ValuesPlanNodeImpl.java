/*
 * Represents a VALUES block in a query plan: a fixed list of binding rows over a set of variable
 * ids. Nodes are made through ValuesPlanNodeBuilderImpl, whose createNode derives the cardinality
 * from the row count and the assured variables from the rows, then hands both to the private
 * constructor. toBuilder feeds cost and bindings back into a fresh builder, so a round trip
 * recomputes cardinality and assured variables instead of carrying them over.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.Set;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

final class ValuesPlanNodeImpl extends AbstractPlanNode implements ValuesPlanNode {

	private final ImmutableList<Bindings> mValues;
	private final ImmutableSet<Integer> mVars;

	private ValuesPlanNodeImpl(final double theCost,
                               final Cardinality theCardinality,
                               final ImmutableList<Bindings> theValues,
                               final ImmutableSet<Integer> theAssuredVars,
                               final ImmutableSet<Integer> theVars) {
		super(theCost, theCardinality, ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), theAssuredVars, theVars);
		mValues = theValues;
		mVars = theVars;
	}

    /**
     * Copy constructor used by copy(): the bindings go through Copyables.copy, while the immutable
     * variable set is shared with the source node.
     */
    private ValuesPlanNodeImpl(ValuesPlanNodeImpl theNode) {
        super(theNode);
        mValues = Copyables.copy(theNode.mValues);
        mVars = theNode.mVars;
    }

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Values;
	}

	@Override
	public String toString() {
		return "VALUES";
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof ValuesPlanNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}

		// Any ValuesPlanNode can match, not only this class; variables and rows are compared first
		// and the superclass comparison runs last.
		if (theObj instanceof ValuesPlanNode) {
			ValuesPlanNode aNode = (ValuesPlanNode) theObj;
			return mVars.equals(aNode.getVars()) &&
					mValues.equals(aNode.getBindings()) &&
					super.equals(theObj);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getType(), mVars, mValues);
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ImmutableList<Bindings> getBindings() {
		return mValues;
	}

	@Override
	public ImmutableSet<Integer> getVars() {
		return mVars;
	}

	@Override
	public ValuesPlanNodeBuilder toBuilder() {
		return new ValuesPlanNodeBuilderImpl()
				.cost(mCost)
				.cardinality(mCardinality)
				.setBindings(mVars, mValues);
	}

    @Override
    public ValuesPlanNode copy() {
        return new ValuesPlanNodeImpl(this);
    }

    static final class ValuesPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<ValuesPlanNode> implements ValuesPlanNodeBuilder {
		private ImmutableList<Bindings> mValues = ImmutableList.of();
		private ImmutableSet<Integer> mVars = ImmutableSet.of();

		/**
		 * Ignores the given value, so the cardinality call in toBuilder has no effect; createNode
		 * sets the cardinality from the number of rows.
		 */
		@Override
		public ValuesPlanNodeBuilder cardinality(Cardinality theCardinality) {
			// no op - cardinality is fixed based on number of values
			return this;
		}

		@Override
		public ValuesPlanNodeBuilder cost(double theCost) {
			return (ValuesPlanNodeBuilder) super.cost(theCost);
		}

		@Override
		protected ValuesPlanNode createNode() {

			// Collect the variables left unbound in at least one row; the rest are assured
			final Set<Integer> aNonAssuredVars = Sets.newHashSet();
			// A variable counts as assured only if every row binds it. Example: vars {1, 2} with
			// rows [{1, 2 bound}, {1 bound}] put 2 in the non-assured set, leaving assured {1} and
			// cardinality 2. With no rows, every variable is assured and the cardinality is 0.
			for (final Bindings aMap : mValues) {
				mVars.stream()
					.filter(theVar -> !aMap.isBound(theVar))
					.forEach(aNonAssuredVars::add);
			}

			return new ValuesPlanNodeImpl(mCost,
			                              Cardinality.of(mValues.size()),
			                              mValues,
			                              ImmutableSet.copyOf(Sets.difference(mVars, aNonAssuredVars)),
			                              mVars);
		}

		@Override
		public Iterable<Bindings> getBindings() {
			return mValues;
		}

		@Override
		public Iterable<Integer> getVars() {
			return mVars;
		}

		@Override
		public ValuesPlanNodeBuilder setBindings(Iterable<Integer> theVars,
		                                         Iterable<Bindings> theBindings) {
			// Both inputs are copied into immutable collections, so later changes to the caller's
			// iterables do not reach the builder; repeated variable ids collapse into one.
			mValues = ImmutableList.copyOf(theBindings);
			mVars = ImmutableSet.copyOf(theVars);
			return this;
		}
	}
}
