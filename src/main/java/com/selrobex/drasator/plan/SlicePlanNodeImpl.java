/*
 * A unary node applies an offset and an optional limit to its argument, with -1 standing for "no
 * limit". Its variable sets come from the argument, while cost and cardinality are passed in
 * separately. The node reports the argument's sort type as its own. The builder clamps negative
 * offsets to 0 and rejects limits below -1 in validate.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>A node which slices a sub {@link PlanNode} based on the passed offset and optional limit. This
 * corresponds to the SPARQL <code>LIMIT</code> and <code>OFFSET</code> keywords.</p>
 * 
 *
 */
final class SlicePlanNodeImpl extends AbstractUnaryPlanNode implements SlicePlanNode {

	private final long mOffset;
	/**
	 * -1 means unlimited; hasLimit and toString both test for that value.
	 */
	private final long mLimit;

	protected SlicePlanNodeImpl(final long theOffset,
	                            final long theLimit,
	                            final PlanNode theArg,
	                            final double theCost,
	                            final Cardinality theCardinality) {
		super(theArg,
		      theCost,
		      theCardinality,
		      theArg.getSubjectVars(),
		      theArg.getPredicateVars(),
		      theArg.getObjectVars(),
		      theArg.getContextVars(),
		      theArg.getAssuredVars(),
		      theArg.getAllVars());
		mOffset = theOffset;
		mLimit = theLimit;
	}

	protected SlicePlanNodeImpl(final SlicePlanNodeImpl theNode) {
		super(theNode);
		mOffset = theNode.mOffset;
		mLimit = theNode.mLimit;
	}
	
	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Slice;
	}
	
	@Override
	public String toString() {
		// Example: offset 10 with limit -1 prints "Slice(offset=10)", and with limit 5 prints
		// "Slice(offset=10, limit=5)".
		return "Slice(offset=" + mOffset + (hasLimit() ? ", limit=" + mLimit : "") + ")";
	}
	
	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof SlicePlanNodeImpl;
	}
	
	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}
		else if (theObj instanceof SlicePlanNode) {
			SlicePlanNode aNode = (SlicePlanNode) theObj;
			return mLimit == aNode.getLimit()
				&& mOffset == aNode.getOffset()
				&& super.equals(theObj);
		}

		return false;
	}
	
	@Override
	public int hashCode() {
		// Cost and cardinality are left out of the hash, so the hash depends only on the argument,
		// the node type, the limit and the offset.
		return Objects.hashCode(getArg(), PlanNodeType.Slice, mLimit, mOffset);
	}

    @Override
    public SlicePlanNode copy() {
        return new SlicePlanNodeImpl(this);
    }

    @Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public final long getOffset() {
		return mOffset;
	}

	@Override
	public final long getLimit() {
		return mLimit;
	}

	@Override
	public final boolean hasLimit() {
		return mLimit != -1;
	}
	
	@Override
	public SlicePlanNodeBuilder toBuilder() {
		// Produces a builder with the same cost, cardinality, argument, offset and limit, so
		// building it at once yields an equal node.
		return new SlicePlanNodeBuilderImpl().cost(mCost)
		                                     .cardinality(mCardinality)
		                                     .arg(getArg())
		                                     .offset(mOffset)
		                                     .limit(mLimit);
	}
	
	@Override
	public SortType getSortType() {
		return getArg().getSortType();
	}
	
	static final class SlicePlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<SlicePlanNode> implements SlicePlanNodeBuilder {
		
		private long mOffset = 0;
		/**
		 * Starts at -1, so a builder that never calls limit() produces an unlimited slice.
		 */
		private long mLimit = -1;
		
		@Override
		protected SlicePlanNode createNode() {
			return new SlicePlanNodeImpl(mOffset, mLimit, mArg, mCost, mCardinality);
		}
		
		@Override
		protected void validate() {
			super.validate();
			Preconditions.checkState(mOffset >= 0, "Offset must be a positive number");
			// Example: a limit of -1 or 0 passes, while -2 throws IllegalStateException.
			Preconditions.checkState(mLimit == -1 || mLimit >= 0, "Limit must be a positive number");
		}

        @Override
        public SlicePlanNodeBuilder arg(PlanNode theNode) {
            return (SlicePlanNodeBuilder)super.arg(theNode);
        }

        @Override
        public SlicePlanNodeBuilder cardinality(Cardinality theCardinality) {
            return (SlicePlanNodeBuilder)super.cardinality(theCardinality);
        }

        @Override
        public SlicePlanNodeBuilder cost(double theCost) {
            return (SlicePlanNodeBuilder)super.cost(theCost);
        }

        @Override
		public long getOffset() {
			return mOffset;
		}
		
		@Override
		public long getLimit() {
			return mLimit;
		}
		
		@Override
		public boolean hasLimit() {
			return mLimit != -1;
		}
		
		@Override
		public SlicePlanNodeBuilder offset(long theOffset) {
			// Negative offsets are clamped, so offset(-3) stores 0; as a result, the offset check
			// in validate cannot fail through this setter.
			mOffset = Math.max(0, theOffset);
			return this;
		}
		
		@Override
		public SlicePlanNodeBuilder limit(long theLimit) {
			mLimit = theLimit;
			return this;
		}
	}

}
