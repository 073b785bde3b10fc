/*
 * Closed set of reasoning kinds, returned by ReasoningPlanNode.getReasoningOpType and set through
 * ReasoningNodeBuilder.type.
 */
package com.selrobex.drasator.plan;

/**
 * The kinds of reasoning nodes (and of the operators evaluating them).
 */
public enum ReasoningOperatorType {
	Canonicalize,
	Expand,
	Hybrid_Property,
	Hybrid_Type,
	Hybrid_Type_Direct,
	Pellet,
	SameAs,
	TBox,
	TOP
}
