/*
 * Node interface for REDUCED; toBuilder and copy are narrowed so rebuilding or copying keeps the
 * Reduced type.
 */
package com.selrobex.drasator.plan;

/**
 * REDUCED: the solutions of its child, of which duplicates may be removed.
 */
public interface ReducedPlanNode extends SolutionModifierPlanNode {

	@Override
	UnaryPlanNodeBuilder<ReducedPlanNode> toBuilder();

	@Override
	ReducedPlanNode copy();
}
