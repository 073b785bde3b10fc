package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.util.SortTypeUtils;

import java.util.Set;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

final class PropertyPathPlanNodeImpl extends AbstractPlanNode implements PropertyPathPlanNode {

	/**
	 * The starting node of this path, when evaluating left to right.
	 */
	private final QueryTerm mPathStart;

	/**
	 * The ending node of this path, when evaluating left to right.
	 */
	private final QueryTerm mPathEnd;

	/**
	 * The context term corresponding to this node, or {@code null} if one is not present.
	 */
	private final QueryTerm mContext;

	private final QueryDataset.Scope mScope;
	/**
	 * How to evaluate the path.
	 */
	private final PropertyPathEvaluationInfo mEvalInfo;

	/**
	 * The path expression that specifies the criteria to select the Nodes to return as
	 * results.
	 */
	private final PlanNode mPath;

	/**
	 * The minimum length of the path.
	 */
	private final int mMinLength;

	/**
	 * The maximum length of the path; can be -1 to specify an unbounded path
	 */
	private final int mMaxLength;

	private final LongSet mFilteredValues;

	/**
	 * Private constructor for builder to instantiate objects.
	 *
	 * @param thePath     the path expression
	 * @param theMinLength    the minimum path length
	 * @param theMaxLength The maximum path length
	 */
	private PropertyPathPlanNodeImpl(final PlanNode thePath, final int theMinLength, final int theMaxLength,
									 final QueryTerm thePathStart, final QueryTerm thePathEnd,
									 final QueryTerm theContext,
									 final QueryDataset.Scope theScope,
									 final LongSet theFilteredValues,
									 final PropertyPathEvaluationInfo theInfo,
									 final double theCost,
				                     final Cardinality theCardinality,
									 final ImmutableSet<Integer> theAssuredVars) {
		// The subject, predicate, object and context variable sets come from the inner path
		// expression, not from the path's endpoints. The assured set is passed for both of the
		// last two arguments.
		super(theCost, theCardinality, thePath.getSubjectVars(), thePath.getPredicateVars(), thePath.getObjectVars(), thePath.getContextVars(),
														theAssuredVars,
														theAssuredVars);
		mContext = theContext;
		mScope = theScope;
		mMinLength = theMinLength;
		mMaxLength = theMaxLength;
		mPathStart = thePathStart;
		mPathEnd = thePathEnd;
		mPath = thePath;
		mEvalInfo = theInfo;
		mFilteredValues = theFilteredValues;
	}

	/**
	 * Copy constructor.
	 *
	 * @param thePropertyPathPlanNode the node to copy
	 */
	private PropertyPathPlanNodeImpl(final PropertyPathPlanNodeImpl thePropertyPathPlanNode) {
		super(thePropertyPathPlanNode);
		// Only the path expression is deep-copied here and the context goes through Copyables. The
		// endpoints, scope, evaluation info and filtered values are shared with the source node.
		mPath = thePropertyPathPlanNode.mPath.copy();
		// Reading through the getter means a null evaluation info becomes DEFAULT in the copy.
		mEvalInfo = thePropertyPathPlanNode.getEvaluationInfo();
		mMinLength = thePropertyPathPlanNode.mMinLength;
		mMaxLength = thePropertyPathPlanNode.mMaxLength;
		mPathStart = thePropertyPathPlanNode.mPathStart;
		mPathEnd = thePropertyPathPlanNode.mPathEnd;
		mContext = Copyables.copy(thePropertyPathPlanNode.getContext());
		mScope = thePropertyPathPlanNode.mScope;
		mFilteredValues = thePropertyPathPlanNode.mFilteredValues;
	}

	/**
	 * @return the variables bound by this path at runtime.
	 */
	@Override
	public Set<Integer> getBoundVars() {
		ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
		if (mPathStart.isVariable()) {
			aBuilder.add(mPathStart.getName());
		}
		if (mPathEnd.isVariable()) {
			aBuilder.add(mPathEnd.getName());
		}
		// The context is optional, so a null context adds nothing to the bound variables.
		if (mContext != null && mContext.isVariable()) {
			aBuilder.add(mContext.getName());
		}
		return aBuilder.build();
	}

	/**
	 * @return the evaluation info, or the default one if none was set
	 */
	@Override
	public PropertyPathEvaluationInfo getEvaluationInfo() {
		return (mEvalInfo == null) ? PropertyPathEvaluationInfo.DEFAULT : mEvalInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNodeType getType() {
		return PlanNodeType.PropertyPath;
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof PropertyPathPlanNodeImpl;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		if (theObj == this) {
			return true;
		}
		// This accepts any PropertyPathPlanNode implementation. Filtered values and evaluation
		// info other than the path start nodes take no part in equality.
		if (theObj instanceof PropertyPathPlanNode) {
			PropertyPathPlanNode aNode = (PropertyPathPlanNode) theObj;
			return mMinLength == aNode.getMinLength()
				&& mMaxLength == aNode.getMaxLength()
				&& mPathStart.equals(aNode.getPathStart())
				&& mPathEnd.equals(aNode.getPathEnd())
				&& mPath.equals(aNode.getPath())
				&& Objects.equal(mContext, aNode.getContext())
				&& Objects.equal(getEvaluationInfo().getPathStartNodes(), aNode.getEvaluationInfo().getPathStartNodes())
				&& getScope().equals(aNode.getScope())
				&& super.equals(theObj);
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {
		// This hashes a subset of the fields that equals compares, so equal nodes always hash
		// alike. Any field added here must also be compared in equals.
		return Objects.hashCode(mMinLength,
								mMaxLength,
								mPath,
								mPathStart,
								mPathEnd,
								getEvaluationInfo().getPathStartNodes(),
								getScope());
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		SortType aSortType = getSortType();
		String aMaxLength = "+";
		// A negative maximum means unbounded. Minimum 1 with maximum -1 prints "1+", and minimum 1
		// with maximum 3 prints "1{3}".
		if (mMaxLength >= 0) {
			aMaxLength = "{" + mMaxLength + "}";
		}
		sb.append("PropertyPath");
		sb.append('[').append(getCardinality()).append(']');
		sb.append('(');
		sb.append(getPathStart()).append(" -> ").append(getPathEnd());
		if (mContext != null) {
			sb.append(" in ").append(mContext);
		}
		if (getEvaluationInfo().isReversed()) {
			sb.append(", reversed");
		}
		if (aSortType != null && aSortType.isSorted()) {
			sb.append(", sort=").append(aSortType.getSortKeys());
		}
		sb.append(", ").append(mMinLength).append(aMaxLength);
		sb.append(", cost=").append(getCost());
		sb.append(')');
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * Returns the starting variable of the path.
	 *
	 * @return the starting variable of the path.
	 */
	public QueryTerm getPathStart() {
		return mPathStart;
	}

	/**
	 * Returns the ending variable of the path.
	 *
	 * @return the ending variable of the path.
	 */
	public QueryTerm getPathEnd() {
		return mPathEnd;
	}

	/**
	 * Returns the minimum length of the path.
	 *
	 * @return the minimum length of the path
	 */
	public long getMinLength() {
		return mMinLength;
	}

	/**
	 * Returns the maximum length of the path. The value may be {@code -1}, which specifies
	 * the path's length is unbounded.
	 *
	 * @return the maximum length of the path or {@code -1} if unbounded
	 */
	public long getMaxLength() {
		return mMaxLength;
	}

	/**
	 * Returns the node with the property path expression.
	 *
	 * @return Returns the node with the property path expression.
	 */
	public PlanNode getPath() {
		return mPath;
	}

	/**
	 * Unsorted when evaluated block based, otherwise derived from the path.
	 */
	@Override
	public SortType getSortType() {
		// Block-based evaluation gives no ordering guarantee. Otherwise the order depends on the
		// endpoints, the inner path, the direction and the minimum length.
		return (mEvalInfo.isBlockBased()) ? SortType.UNSORTED : SortTypeUtils.forPropertyPath(mPathStart, mPathEnd, mPath, getEvaluationInfo(), mMinLength);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PropertyPathPlanNodeBuilder toBuilder() {
		// The context and endpoints are copied but the path expression is shared, so a node built
		// from this builder refers to the same inner path.
		return new PropertyPathPlanNodeBuilderImpl().context(Copyables.copy(mContext)).scope(mScope)
										    .path(mPath)
						           			.evaluationInfo(mEvalInfo)
						           			.minLength(mMinLength)
						           			.maxLength(mMaxLength)
						           			.pathStart(Copyables.copy(mPathStart))
						           			.pathEnd(Copyables.copy(mPathEnd))
											.filter(mFilteredValues)
											.cardinality(getCardinality())
						           			.cost(getCost());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PropertyPathPlanNode copy() {
		return new PropertyPathPlanNodeImpl(this);
	}

	@Override
	public QueryTerm getContext() {
		return mContext;
	}

	@Override
	public QueryDataset.Scope getScope() {
		// With no explicit scope, the scope is derived from the context term, which may be null.
		return mScope == null
			   ? QueryDataset.Scope.of(mContext)
			   : mScope;
	}

	@Override
	public LongSet getFilteredValues() {
		return mFilteredValues;
	}

	/**
	 * Utility class for instantiating property path instances.
	 */
	static final class PropertyPathPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<PropertyPathPlanNode> implements PropertyPathPlanNodeBuilder {

		/**
		 * The starting node of this path, when evaluating left to right.
		 */
		private QueryTerm mPathStart;

		/**
		 * The ending node of this path, when evaluating left to right.
		 */
		private QueryTerm mPathEnd;

		/**
		 * The path expression that specifies the criteria to select the Nodes to return as
		 * results.
		 */
		private PlanNode mPath;

		/**
		 * The minimum length of the path.
		 */
		private int mMinLength = 0;

		/**
		 * The maximum length of the path; can be -1 to specify an unbounded path
		 */
		private int mMaxLength = -1;

		private QueryTerm mContext;
		private QueryDataset.Scope mScope;

		/**
		 * Builder defaults are a minimum length of 0, an unbounded maximum (-1) and the default
		 * evaluation info.
		 */
		private PropertyPathEvaluationInfo mEvaluationInfo = PropertyPathEvaluationInfo.DEFAULT;

		private LongSet mFilteredValues = null;

		@Override
		public PropertyPathPlanNodeBuilder context(final QueryTerm theContext) {
			mContext = theContext;
			return this;
		}

		@Override
		public PropertyPathPlanNodeBuilder scope(final QueryDataset.Scope theScope) {
			mScope = theScope;
			return this;
		}

		@Override
		public PropertyPathPlanNodeBuilder evaluationInfo(PropertyPathEvaluationInfo theInfo) {
			mEvaluationInfo = theInfo;
			return this;
		}

		public int getMinLength() {
			return mMinLength;
		}

		@Override
		public int getMaxLength() {
			return mMaxLength;
		}

		@Override
		public PropertyPathPlanNodeBuilder maxLength(final int theMaxLength) {
			mMaxLength = theMaxLength;
			return this;
		}

		@Override
		public PropertyPathPlanNodeBuilder minLength(final int theMinLength) {
			mMinLength = theMinLength;
			return this;
		}

		@Override
		public PlanNode getPath() {
			return mPath;
		}

		@Override
		public PropertyPathPlanNodeBuilder path(final PlanNode theNode) {
			mPath = theNode;
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public QueryTerm getPathStart() {
			return mPathStart;
		}

		@Override
		public PropertyPathPlanNodeBuilder pathStart(final QueryTerm theVariable) {
			mPathStart = theVariable;
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public QueryTerm getPathEnd() {
			return mPathEnd;
		}

		@Override
		public PropertyPathPlanNodeBuilder pathEnd(final QueryTerm theVariable) {
			mPathEnd = theVariable;
			return this;
		}

		@Override
		public PropertyPathPlanNodeBuilder cost(final double theCost) {
			return (PropertyPathPlanNodeBuilder) super.cost(theCost);
		}

		@Override
		public PropertyPathPlanNodeBuilder cardinality(final Cardinality theCardinality) {
			return (PropertyPathPlanNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public PropertyPathPlanNodeBuilder filter(LongSet theFilteredValues) {
			mFilteredValues = theFilteredValues;
			return this;
		}

		@Override
		protected PropertyPathPlanNode createNode() {
			PlanNode aPath = mPath;
			// Unwrap directly nested property paths whose endpoints match this one, either the
			// same way round or swapped, so a path over a path runs as one path. The loop stops at
			// the first inner node that is not a property path or whose endpoints differ.
			while (aPath.getType() == PlanNodeType.PropertyPath) {
				final PropertyPathPlanNode aNestedPath = (PropertyPathPlanNode) aPath;

				// have to make sure the start/end variables match up
				final boolean aMatch = Objects.equal(mPathStart, aNestedPath.getPathStart())
									   && Objects.equal(mPathEnd, aNestedPath.getPathEnd());
				final boolean aInverseMatch = Objects.equal(mPathEnd, aNestedPath.getPathStart())
											  && Objects.equal(mPathStart, aNestedPath.getPathEnd());

				if (aMatch || aInverseMatch) {
					// Each fold multiplies the minimum lengths. For example, an inner minimum of 2
					// inside an outer minimum of 3 gives 6, and an inner minimum of 0 makes the
					// result 0.
					aPath = aNestedPath.getPath();
					// folding a nested path multiplies the minimum lengths
					mMinLength *= aNestedPath.getMinLength();
					// the maximum lengths multiply too, and stay unbounded if either is unbounded
					final long aInnerMax = aNestedPath.getMaxLength();
					if (mMaxLength != 0 && aInnerMax != 0 && (mMaxLength < 0 || aInnerMax < 0)) {
						mMaxLength = -1;
					}
					else {
						mMaxLength *= aInnerMax;
					}
				}
				else {
					break;
				}
			}

			// The assured variables are the start, the end and the context wherever each is a
			// variable. This matches getBoundVars, so the variables the node binds and the
			// variables it assures stay the same set.
			ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();
			if (mPathStart.isVariable()) {
				aAssuredVars.add(mPathStart.getName());
			}
			if (mPathEnd.isVariable()) {
				aAssuredVars.add(mPathEnd.getName());
			}
			if (mContext != null && mContext.isVariable()) {
				aAssuredVars.add(mContext.getName());
			}

			return new PropertyPathPlanNodeImpl(aPath, mMinLength, mMaxLength, mPathStart, mPathEnd, mContext, mScope, mFilteredValues, mEvaluationInfo, mCost, mCardinality, aAssuredVars.build());
		}

		@Override
		protected void validate() {
			super.validate();

			// The path, start and end must be set before building. The context, scope and filter
			// may stay null.
			Preconditions.checkState(mPath != null, "You must specify a path expression for this property path");
			Preconditions.checkState(mPathStart != null, "You must specify a path start variable for this property path");
			Preconditions.checkState(mPathEnd != null, "You must specify a path end variable for this property path");
		}
	}
}
