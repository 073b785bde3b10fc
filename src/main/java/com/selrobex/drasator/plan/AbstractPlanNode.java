/*
 * Holds the state common to every plan node: an estimated cost, a cardinality, and immutable sets
 * of variable ids split by subject, predicate, object and context position, plus the assured and
 * full variable sets. Cost and cardinality can be changed through fluent setters that return the
 * same node, while the variable sets are fixed at construction. Equality at this level depends
 * only on the node type and on the other object's canEquals accepting this one. Subclasses refine
 * it with their own fields.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public abstract class AbstractPlanNode implements PlanNode {

	protected double mCost = Double.POSITIVE_INFINITY;
	
	protected Cardinality mCardinality = Cardinality.UNKNOWN;

	private final ImmutableSet<Integer> mSubjVars;
	private final ImmutableSet<Integer> mPredVars;
	private final ImmutableSet<Integer> mObjVars;
	private final ImmutableSet<Integer> mCtx;
	private final ImmutableSet<Integer> mAllVars;
	private final ImmutableSet<Integer> mAssuredVars;

	protected AbstractPlanNode(final AbstractPlanNode theNode) {
		mCost = theNode.mCost;
		mCardinality = theNode.mCardinality;

		// The copy shares the source's set instances, which are ImmutableSets and so cannot change
		// under either node.
		mSubjVars = theNode.mSubjVars;
		mPredVars = theNode.mPredVars;
		mObjVars = theNode.mObjVars;
		mCtx = theNode.mCtx;
		mAllVars = theNode.mAllVars;
		mAssuredVars = theNode.mAssuredVars;
	}

	protected AbstractPlanNode(final double theCost, final double theCardinality, final ImmutableSet<Integer> theSubjVars, final ImmutableSet<Integer> thePredVars, final ImmutableSet<Integer> theObjVars, final ImmutableSet<Integer> theContextVars, final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
		this(theCost, Cardinality.of(theCardinality), theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
	}

	protected AbstractPlanNode(final double theCost, final Cardinality theCardinality, final ImmutableSet<Integer> theSubjVars, final ImmutableSet<Integer> thePredVars, final ImmutableSet<Integer> theObjVars, final ImmutableSet<Integer> theContextVars, final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
		mCost = theCost;
		mCardinality = theCardinality;

		mSubjVars = theSubjVars;
		mPredVars = thePredVars;
		mObjVars = theObjVars;
		mCtx = theContextVars;
		mAllVars = theAllVars;
		mAssuredVars = theAssuredVars;
	}

	@Override
	public int hashCode() {
		return getType().hashCode();
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof AbstractPlanNode) {
			final AbstractPlanNode aNode = (AbstractPlanNode) theObj;
			// Cost, cardinality and variable sets are not compared here, so two nodes of the same
			// type with different estimates are equal at this level. hashCode likewise uses only
			// the type.
			return aNode.canEquals(this) && getType() == aNode.getType();
		}
		return false;
	}

	@Override
	public ImmutableSet<Integer> getAssuredVars() {
		return mAssuredVars;
	}

	@Override
	public String toString() {
		return this.getType().name();
	}

	@Override
	public SortType getSortType() {
		return SortType.UNSORTED;
	}

	@Override
	public ImmutableSet<Integer> getAllVars() {
		return mAllVars;
	}

	/**
	 * Subclasses report whether the given object may equal them. Because equals asks the other
	 * object, a subclass can refuse equality with a more general node.
	 */
	protected abstract boolean canEquals(final Object theObj);

	@Override
	public Cardinality getCardinality() {
		return mCardinality;
	}

	@Override
	public PlanNode setCardinality(final Cardinality theCardinality) {
		mCardinality = theCardinality;
		return this;
	}

	@Override
	public double getCost() {
		return mCost;
	}

	@Override
	public PlanNode setCost(final double theCost) {
		mCost = theCost;
		// A negative cost is replaced by Double.MAX_VALUE, so setCost(-1) stores
		// 1.7976931348623157E308. NaN fails the comparison and is kept as is.
		if (mCost < 0) {
			mCost = Double.MAX_VALUE;
		}
		return this;
	}

	@Override
	public final ImmutableSet<Integer> getSubjectVars() {
		return mSubjVars;
	}

	@Override
	public final ImmutableSet<Integer> getObjectVars() {
		return mObjVars;
	}

	@Override
	public final ImmutableSet<Integer> getPredicateVars() {
		return mPredVars;
	}

	@Override
	public final ImmutableSet<Integer> getContextVars() {
		return mCtx;
	}
}
