/*
 * Builder for reasoning plan nodes: every setter returns this builder type, so terms, reasoning
 * type and child chain without casts.
 */
package com.selrobex.drasator.plan;

import java.util.List;

/**
 * Builder of a {@link ReasoningPlanNode}.
 */
public interface ReasoningNodeBuilder extends UnaryPlanNodeBuilder<ReasoningPlanNode> {

	ReasoningNodeBuilder terms(List<QueryTerm> theTerms);

	ReasoningNodeBuilder type(ReasoningOperatorType theType);

	@Override
	ReasoningNodeBuilder arg(PlanNode theNode);
}
