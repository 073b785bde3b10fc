/*
 * Base for plan nodes with two children, which adds left and right operands to the cost,
 * cardinality and variable sets held by the parent. Two nodes are equal only when the other node
 * accepts this one through canEquals, the parent's type check passes, and both children match
 * under a null-safe comparison. The hash adds the children's hashes to the parent's, so swapping
 * left and right leaves the hash unchanged while equality still tells the two apart.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public abstract class AbstractBinaryPlanNode extends AbstractPlanNode implements BinaryPlanNode {
	private final PlanNode mLeft;

	private final PlanNode mRight;

	protected AbstractBinaryPlanNode(final PlanNode theLeftArg, final PlanNode theRightArg, final double theCost, final Cardinality theCardinality, final ImmutableSet<Integer> theSubjVars, final ImmutableSet<Integer> thePredVars, final ImmutableSet<Integer> theObjVars, final ImmutableSet<Integer> theContextVars, final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
		super(theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
		mLeft = theLeftArg;
		mRight = theRightArg;
	}

	/**
	 * The copy shares the source's child instances instead of copying them.
	 */
	protected AbstractBinaryPlanNode(final AbstractBinaryPlanNode thePlanNode) {
		super(thePlanNode);
		mLeft = thePlanNode.getLeft();
		mRight = thePlanNode.getRight();
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof AbstractBinaryPlanNode
				&& ((AbstractBinaryPlanNode) theObj).canEquals(this)
				&& super.equals(theObj)
				&& Objects.equal(mLeft, ((AbstractBinaryPlanNode) theObj).mLeft)
				&& Objects.equal(mRight, ((AbstractBinaryPlanNode) theObj).mRight);
	}

	@Override
	public int hashCode() {
		return super.hashCode()
				+ (mLeft == null ? 0 : mLeft.hashCode())
				+ (mRight == null ? 0 : mRight.hashCode());
	}

	@Override
	public final PlanNode getLeft() {
		return mLeft;
	}

	@Override
	public final PlanNode getRight() {
		return mRight;
	}
}
