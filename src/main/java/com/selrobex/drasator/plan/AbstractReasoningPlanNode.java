/*
 * Base for reasoning plan nodes, which wrap one child with a reasoning operator type and a list of
 * query terms. The node type is always Reasoning. toBuilder takes a fresh builder from the
 * subclass and copies type, terms, child, cost and cardinality into it. Equality adds operator
 * type and terms to the unary checks, while hashCode uses only type and terms.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.Objects;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

public abstract class AbstractReasoningPlanNode extends AbstractUnaryPlanNode implements ReasoningPlanNode {

	protected final ImmutableList<QueryTerm> mTerms;
	protected final ReasoningOperatorType mType;

	protected abstract ReasoningNodeBuilder createBuilder();

	@Override
	public Set<Integer> getBoundVars() {
		// Returns the variables this node introduces, meaning those in its full set that the child
		// lacks. For example, a full set {1,2,3} over a child with {1,2} yields {3}.
		// Sets.difference returns a live unmodifiable view rather than a copy.
		return Sets.difference(getAllVars(), getArg().getAllVars());
    }

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Reasoning;
	}

	@Override
	public final ReasoningNodeBuilder toBuilder() {
		// The chain ends with cardinality, so its result is cast back to ReasoningNodeBuilder.
		return (ReasoningNodeBuilder) createBuilder().type(getReasoningOpType()).terms(mTerms).arg(getArg()).cost(mCost).cardinality(mCardinality);
	}

	@Override
	public final ImmutableList<QueryTerm> getTerms() {
		return mTerms;
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj instanceof AbstractReasoningPlanNode && super.equals(theObj)) {
			AbstractReasoningPlanNode aTypeNode = (AbstractReasoningPlanNode) theObj;
			return mType == aTypeNode.mType && aTypeNode.mTerms.equals(mTerms);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mType, mTerms);
	}

	protected AbstractReasoningPlanNode(final PlanNode theArg, final ImmutableList<QueryTerm> theTerms, final ReasoningOperatorType theType, final double theCost, final Cardinality theCardinality, final ImmutableSet<Integer> theSubjVars, final ImmutableSet<Integer> thePredVars, final ImmutableSet<Integer> theObjVars, final ImmutableSet<Integer> theContextVars, final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
		super(theArg, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
		mType = theType;
		mTerms = theTerms;
	}

	protected AbstractReasoningPlanNode(final AbstractReasoningPlanNode theNode) {
		super(theNode);
		mTerms = theNode.mTerms;
		mType = theNode.mType;
	}

	@Override
	public ReasoningOperatorType getReasoningOpType() {
		return mType;
	}
}
