/*
 * A unary node sorts its argument's rows by a single integer key, and reports that key through
 * SortType.by. Its variable sets are copied from the child, and its hash code is computed once at
 * construction from the node type, the key and the child's hash. The builder requires a key other
 * than -1. Its createNode takes the cardinality from the argument, not from the builder.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>A node which sorts the results of a sub {@link PlanNode} based on the passed sort key.</p>
 * 
 *
 */
final class SortPlanNodeImpl extends AbstractUnaryPlanNode implements SortPlanNode {
	
	private final int mSortKey;
	/**
	 * Cached at construction, so it reflects the child's hash at that moment; copies reuse the
	 * cached value instead of recomputing it.
	 */
	private final int mHashCode;

	protected SortPlanNodeImpl(final SortPlanNodeImpl theNode) {
		super(theNode);
		mSortKey = theNode.mSortKey;
		mHashCode = theNode.mHashCode;
	}

	SortPlanNodeImpl(final int theSortKey,
	                 final PlanNode theChild,
	                 final double theCost,
	                 final Cardinality theCardinality) {
		super(theChild,
		      theCost,
			  theCardinality,
			  theChild.getSubjectVars(),
			  theChild.getPredicateVars(),
			  theChild.getObjectVars(),
			  theChild.getContextVars(),
			  theChild.getAssuredVars(),
			  theChild.getAllVars());

		mSortKey = theSortKey;

		// Includes the child's hash, so two sort nodes with the same key over different children
		// usually hash differently.
		mHashCode = Objects.hashCode(PlanNodeType.Sort, mSortKey, theChild.hashCode());
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Sort;
	}
	
	@Override
	public SortNodeBuilder toBuilder() {
		return new SortNodeBuilderImpl().sort(getSortType().getSingleSortKey())
		                                .arg(getArg())
		                                .cost(getCost())
		                                .cardinality(getCardinality());
	}

    @Override
    public SortPlanNode copy() {
        return new SortPlanNodeImpl(this);
    }

    @Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	@Override
	public String toString() {
		return "Sort(key=" + mSortKey + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}
	
	@Override
	public SortType getSortType() {
		return SortType.by(mSortKey);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof SortPlanNodeImpl;
	}
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
	
		// Requires the exact runtime class, unlike the instanceof check in canEquals, and
		// super.equals runs before the keys are compared.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
	
		if (!super.equals(o)) {
			return false;
		}
	
		SortPlanNodeImpl that = (SortPlanNodeImpl) o;
	
		return mSortKey == that.mSortKey;
	}
	
	@Override
	public int hashCode() {
		return mHashCode;
	}

	public static final class SortNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<SortPlanNode> implements SortNodeBuilder {
		
		/**
		 * -1 marks "no key set", and validate rejects a build while this value remains.
		 */
		private int mSortKey = -1;
		
		@Override
		public SortNodeBuilder arg(PlanNode theNode) {
			super.arg(theNode);
			return this;
		}
		
		@Override
		public SortNodeBuilder sort(int theSortKey) {
			mSortKey = theSortKey;
			return this;
		}
		
		@Override
		public SortNodeBuilder cardinality(Cardinality theCardinality) {
			return (SortNodeBuilder)super.cardinality(theCardinality);
		}
		
		@Override
		public SortNodeBuilder cost(double theCost) {
			return (SortNodeBuilder)super.cost(theCost);
		}
		
		@Override
		protected void validate() {
			super.validate();
			Preconditions.checkState(mSortKey != -1, "You must specify a sort key for a sort node");
		}

		@Override
		protected SortPlanNode createNode() {
			// The cardinality passed in is the argument's own, so any value given to cardinality()
			// on this builder does not reach the node.
			return new SortPlanNodeImpl(mSortKey, mArg, mCost, mArg.getCardinality());
		}
	}

}
