/*
 * Shared base for binary join plan nodes. It stores the outer-join type, an optional join
 * constraint, a join key and an adaptive flag alongside the binary node state, and provides
 * display text, hashing and equality. The nested builder collects the children, join type, outer
 * type, key, constraint, cost and cardinality. Its createNode merges the children's variable sets
 * and picks a concrete node class from the join type. toBuilder sends a node's settings back into
 * a fresh builder, so a node can be rebuilt with changes and a new node obtained from createNode.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Arrays;
import java.util.UUID;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.hash.HashCode;
import shadow.com.google.common.google.common.hash.Hashing;

/* package */ abstract class JoinPlanNodeImpl extends AbstractBinaryPlanNode implements JoinPlanNode {

	/* package*/ final OuterType mOuterType;

	/**
	 * Join constraint, possibly null; when present, its variables are added to the node's
	 * all-variables set during construction.
	 */
	protected final Expression mFilter;

	/* package*/ final int mJoinKey;

	/**
	 * Set only through the constructor that takes an explicit flag; the other constructor passes
	 * false.
	 */
	final boolean mAdaptive;

	/**
	 * Non-adaptive form: delegates with the adaptive flag fixed to false.
	 */
	JoinPlanNodeImpl(final PlanNode theLeft,
					 final PlanNode theRight,
					 final Expression theFilter,
	                 final int theJoinKey,
					 final OuterType theOuterType,
	                 final double theCost,
	                 final Cardinality theCardinality,
	                 final ImmutableSet<Integer> theSubjVars,
	                 final ImmutableSet<Integer> thePredVars,
	                 final ImmutableSet<Integer> theObjVars,
	                 final ImmutableSet<Integer> theContextVars,
	                 final ImmutableSet<Integer> theAssuredVars,
	                 final ImmutableSet<Integer> theAllVars) {
		this(false, theLeft, theRight, theFilter, theJoinKey, theOuterType, theCost, theCardinality,
		     theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
	}

	JoinPlanNodeImpl(final boolean theIsAdaptive,
					 final PlanNode theLeft,
					 final PlanNode theRight,
										 final Expression theFilter,
	                 final int theJoinKey,
	                 final OuterType theOuterType,
	                 final double theCost,
	                 final Cardinality theCardinality,
	                 final ImmutableSet<Integer> theSubjVars,
	                 final ImmutableSet<Integer> thePredVars,
	                 final ImmutableSet<Integer> theObjVars,
	                 final ImmutableSet<Integer> theContextVars,
	                 final ImmutableSet<Integer> theAssuredVars,
	                 final ImmutableSet<Integer> theAllVars) {
		// A null filter keeps theAllVars unchanged; otherwise PlanUtil.getAllVariables widens it
		// with the filter's variables before the base class stores it.
		super(theLeft, theRight, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars,
		      theFilter == null ? theAllVars : PlanUtil.getAllVariables(theAllVars, theFilter));
		mFilter = theFilter;
		mJoinKey = theJoinKey;
		mOuterType = theOuterType;

		mAdaptive = theIsAdaptive;
	}

	/**
	 * Copy constructor: the base copies the shared binary state, and the constraint goes through
	 * Copyables.copy instead of being assigned directly.
	 */
	JoinPlanNodeImpl(final JoinPlanNodeImpl theNode) {
		super(theNode);
		mOuterType = theNode.mOuterType;
		mFilter = Copyables.copy(theNode.mFilter);
		mJoinKey = theNode.mJoinKey;
		mAdaptive = theNode.mAdaptive;
	}

	@Override
	public JoinNodeBuilder toBuilder() {
		// Children, cost and cardinality are passed as they are, while the constraint is passed
		// through Copyables.copy, so the builder does not hold this node's own constraint
		// instance.
		return new JoinNodeBuilderImpl()
			.left(getLeft())
			.right(getRight())
			.constraint(Copyables.copy(getConstraint()))
			.joinKey(getJoinKey())
			.joinType(getJoinType())
			.outer(getOuterType())
			.adaptive(isAdaptive())
			.cost(getCost())
			.cardinality(getCardinality());
	}

	@Override
	public boolean isAdaptive() {
		return mAdaptive;
	}

	@Override
	public final PlanNodeType getType() {
		return PlanNodeType.Join;
	}

	/**
	 * Default display name is the join type plus "Join", e.g. Merge gives "MergeJoin"; subclasses
	 * may override it.
	 */
	protected String getJoinTypeAsString() {
		return getJoinType().toString() + "Join";
	}

	@Override
	public abstract SortType getSortType();

	/**
	 * Example: key 3 with a left outer type and a filter gives "NestedLoopJoin(key=3 card=… cost=…
	 * LeftOuter filter)"; a key of -1 is omitted, and the outer type appears only when isOuter is
	 * true.
	 */
	@Override
	public String toString() {
		final String aType = getJoinTypeAsString();

		return aType + "(" +
		        (mJoinKey == -1 ? "" : "key=" + mJoinKey + " ") +
		       "card=" + getCardinality() + " cost=" + getCost() +
		       (isOuter() ? " " + mOuterType.toString() : "") +
		       (mFilter != null ? " " + mFilter : "") + ")";
	}

	@Override
	public int hashCode() {
		// The children are combined in order, so swapping left and right changes the hash; the
		// result is then combined unordered with the node type, join type and join key. Outer type
		// and filter are not hashed, but equals still compares them.
		HashCode aChildrenHash = Hashing.combineOrdered(Arrays.asList(HashCode.fromInt(getLeft().hashCode()), HashCode.fromInt(getRight().hashCode())));

		return Hashing.combineUnordered(Arrays.asList(HashCode.fromInt(PlanNodeType.Join.hashCode()), HashCode.fromInt(getJoinType().hashCode()), aChildrenHash, HashCode.fromInt(mJoinKey))).asInt();

	}

	@Override
	public boolean equals(final Object theObj) {
		// The cast relies on super.equals having accepted theObj first; after that, join type,
		// outer type, filter (null-safe) and join key must all match.
		if (super.equals(theObj)) {
			final JoinPlanNodeImpl aNode = (JoinPlanNodeImpl) theObj;
			return getJoinType() == aNode.getJoinType() &&
			       mOuterType == aNode.mOuterType &&
			       Objects.equal(mFilter, aNode.mFilter) &&
			       mJoinKey == aNode.mJoinKey;
		}

		return false;
	}


	@Override
	public int getJoinKey() {
		return mJoinKey;
	}

	@Override
	public boolean isOuter() {
		// A null outer type is treated the same as None, i.e. an inner join.
		return mOuterType != null && mOuterType != OuterType.None;
	}

	@Override
	public OuterType getOuterType() {
		return mOuterType;
	}

	@Override
	public Expression getConstraint() {
		return mFilter;
	}

	/**
	 * Builder defaults: inner join, no constraint, key -1 (which toString leaves out), no join
	 * type yet (resolved in createNode), not adaptive.
	 */
	static class JoinNodeBuilderImpl extends AbstractBinaryPlanNodeBuilder<JoinPlanNode> implements JoinNodeBuilder {
		OuterType mOuterType = OuterType.None;
		Expression mCondition = null;
		int mJoinKey = -1;
		JoinType mJoinType = null;
		boolean mAdaptive = false;

		@Override
		public OuterType getOuterType() {
			return mOuterType;
		}

		@Override
		public JoinNodeBuilder right(PlanNode right) {
			super.right(right);
			return this;
		}

		@Override
		public JoinNodeBuilder left(PlanNode left) {
			super.left(left);
			return this;
		}

		@Override
		public JoinNodeBuilder cost(double cost) {
			return (JoinNodeBuilder) super.cost(cost);
		}

		@Override
		public JoinNodeBuilder cardinality(Cardinality cardinality) {
			super.cardinality(cardinality);
			return this;
		}

		@Override
		public JoinNodeBuilder merge() {
			return joinType(JoinType.Merge);
		}

		@Override
		public JoinNodeBuilder hash() {
			return joinType(JoinType.Hash);
		}

		@Override
		public JoinNodeBuilder nestedLoop() {
			return joinType(JoinType.NestedLoop);
		}

		@Override
		public JoinNodeBuilder bind() {
			return joinType(JoinType.Bind);
		}

		@Override
		public JoinNodeBuilder leftOuter() {
			return outer(OuterType.LeftOuter);
		}

		@Override
		public JoinNodeBuilder constraint(Expression condition) {
			mCondition = condition;
			return this;
		}

		@Override
		public JoinNodeBuilder outer(OuterType theOuter) {
			mOuterType = theOuter;
			return this;
		}

		@Override
		public JoinNodeBuilder joinType(JoinType type) {
			mJoinType = type;
			return this;
		}

		@Override
		public JoinNodeBuilder joinKey(int key) {
			mJoinKey = key;
			return this;
		}

		@Override
		public Expression getConstraint() {
			return mCondition;
		}

		@Override
		public boolean isOuter() {
			return mOuterType != OuterType.None;
		}

		@Override
		public JoinType getJoinType() {
			return mJoinType;
		}

		@Override
		public int getJoinKey() {
			return mJoinKey;
		}

		@Override
		protected void validate() {
			super.validate();

			Preconditions.checkState(mJoinType != JoinType.DirectHash || mOuterType != OuterType.LeftHashedOuter,
			                         "Direct hash joins cannot be left hashed");
		}

		@Override
		public JoinNodeBuilder adaptive(final boolean adaptable) {
			mAdaptive = adaptable;
			return this;
		}

		@Override
		protected JoinPlanNode createNode() {
			// With no join type set, NestedLoop is used; this writes the builder field, so
			// getJoinType reports NestedLoop afterwards too.
			if (mJoinType == null) {
				mJoinType = JoinType.NestedLoop;
			}
			final ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();

			// Each variable role is the union of both children's variables for that role; the
			// ImmutableSet builders drop duplicates.
			aSubjVars.addAll(mLeft.getSubjectVars());
			aSubjVars.addAll(mRight.getSubjectVars());

			aPredVars.addAll(mLeft.getPredicateVars());
			aPredVars.addAll(mRight.getPredicateVars());

			aObjVars.addAll(mLeft.getObjectVars());
			aObjVars.addAll(mRight.getObjectVars());

			aCtxVars.addAll(mLeft.getContextVars());
			aCtxVars.addAll(mRight.getContextVars());

			aAllVars.addAll(mLeft.getAllVars());
			aAllVars.addAll(mRight.getAllVars());
			// An outer join guarantees only the left side's bindings, since right rows may be
			// missing, so its assured variables are the left child's alone; an inner join assures
			// the union of both sides.
			final ImmutableSet<Integer> aAssuredVars = isOuter()
			                                           ? mLeft.getAssuredVars()
			                                           : Sets.union(mLeft.getAssuredVars(), mRight.getAssuredVars()).immutableCopy();

			// Only Hash and Bind receive the adaptive flag, and GraceHash is built without the
			// outer type. BlockBind gets a fresh random UUID and the key wrapped in a one-element
			// array. Any other type, such as NaryMerge, SortMerge, Service or MultiWayService,
			// falls to the default case and throws IllegalStateException.
			switch (mJoinType) {
				case DirectHash:
					return new DirectHashJoinPlanNode(mLeft, mRight, mCondition, mJoinKey, mOuterType, mCost, mCardinality,
					                                  aSubjVars.build(), aPredVars.build(), aObjVars.build(), aCtxVars.build(), aAssuredVars, aAllVars.build());
				case Hash:
					return new MaterializedHashJoinPlanNode(mAdaptive, mLeft, mRight, mCondition, mJoinKey, mOuterType, mCost, mCardinality,
					                                        aSubjVars.build(), aPredVars.build(), aObjVars.build(), aCtxVars.build(), aAssuredVars, aAllVars.build());
				case GraceHash:
					return new GraceHashJoinPlanNode(mLeft, mRight, mCondition, mJoinKey, mCost, mCardinality,
					                          aSubjVars.build(), aPredVars.build(), aObjVars.build(), aCtxVars.build(), aAssuredVars, aAllVars.build());
				case NestedLoop:
					return new NestedLoopJoinPlanNode(mLeft, mRight, mCondition, mJoinKey, mOuterType, mCost, mCardinality,
					                                  aSubjVars.build(), aPredVars.build(), aObjVars.build(), aCtxVars.build(), aAssuredVars, aAllVars.build());
				case Bind:
					return new BindJoinPlanNode(mAdaptive, mLeft, mRight, mCondition, mJoinKey, mOuterType, mCost, mCardinality,
					                            aSubjVars.build(), aPredVars.build(), aObjVars.build(), aCtxVars.build(), aAssuredVars, aAllVars.build());
				case Merge:
					return new MergeJoinPlanNode(mLeft, mRight, mCondition, mJoinKey, mOuterType, mCost, mCardinality,
					                             aSubjVars.build(), aPredVars.build(), aObjVars.build(), aCtxVars.build(), aAssuredVars, aAllVars.build());
				case BlockBind:
					return new BlockBindJoinPlanNode(mLeft, mRight, UUID.randomUUID(), mCondition, new int[]{mJoinKey}, mOuterType, mCost, mCardinality,
					                                   aSubjVars.build(), aPredVars.build(), aObjVars.build(), aCtxVars.build(), aAssuredVars, aAllVars.build());
				default:
					throw new IllegalStateException("Unknown join type: " + getJoinType());
			}
		}
	}
}
