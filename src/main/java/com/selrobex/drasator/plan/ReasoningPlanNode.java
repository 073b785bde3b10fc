package com.selrobex.drasator.plan;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A node that applies reasoning to the solutions of its child (or to its terms).
 */
public interface ReasoningPlanNode extends UnaryPlanNode, BindingPlanNode {

	/**
	 * @return the terms the reasoning is about
	 */
	ImmutableList<QueryTerm> getTerms();

	ReasoningOperatorType getReasoningOpType();

	@Override
	ReasoningNodeBuilder toBuilder();
}
