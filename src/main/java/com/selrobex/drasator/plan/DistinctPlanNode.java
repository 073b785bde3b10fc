/*
 * Duplicate-free view of a child's solutions; copy and toBuilder keep the distinct type.
 */
package com.selrobex.drasator.plan;

/**
 * DISTINCT: the solutions of its child without duplicates.
 */
public interface DistinctPlanNode extends SolutionModifierPlanNode {

	@Override
	UnaryPlanNodeBuilder<DistinctPlanNode> toBuilder();

	@Override
	DistinctPlanNode copy();
}
