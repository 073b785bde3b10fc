/*
 * Base for plan nodes with a single child, holding that child beside the shared cost, cardinality
 * and variable state. Two nodes are equal only when the other node's canEquals accepts this one,
 * the parent's type check passes, and the children match under a null-safe comparison. hashCode
 * combines the parent hash with the child's hash and treats a missing child as 0.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public abstract class AbstractUnaryPlanNode extends AbstractPlanNode implements UnaryPlanNode {
	private final PlanNode mArg;

	protected AbstractUnaryPlanNode(final PlanNode theArg, final double theCost, final double theCardinality, final ImmutableSet<Integer> theSubjVars, final ImmutableSet<Integer> thePredVars, final ImmutableSet<Integer> theObjVars, final ImmutableSet<Integer> theContextVars, final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
		// Converts a raw numeric cardinality with Cardinality.of before delegating.
		this(theArg, theCost, Cardinality.of(theCardinality), theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
	}

	protected AbstractUnaryPlanNode(final PlanNode theArg, final double theCost, final Cardinality theCardinality, final ImmutableSet<Integer> theSubjVars, final ImmutableSet<Integer> thePredVars, final ImmutableSet<Integer> theObjVars, final ImmutableSet<Integer> theContextVars, final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
		super(theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
		mArg = theArg;
	}

	protected AbstractUnaryPlanNode(final AbstractUnaryPlanNode theNode) {
		super(theNode);
		// Unlike the inherited fields, the child is replaced by its copy() rather than shared with
		// the source. A null child throws NullPointerException here.
		mArg = theNode.mArg.copy();
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof AbstractUnaryPlanNode
		 		&& ((AbstractUnaryPlanNode) theObj).canEquals(this)
		 		&& super.equals(theObj)
		 		&& Objects.equal(mArg, ((UnaryPlanNode) theObj).getArg());
	}

	@Override
	public int hashCode() {
		int aArgHashCode = mArg == null
							? 0
							: mArg.hashCode();

		return Objects.hashCode(super.hashCode(), aArgHashCode);
	}

	@Override
	public final PlanNode getArg() {
		return mArg;
	}
}
