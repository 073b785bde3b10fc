/*
 * Plan node with exactly two children, read through the left and right getters.
 */
package com.selrobex.drasator.plan;

/**
 * A plan node with two children.
 */
public interface BinaryPlanNode extends PlanNode {

	PlanNode getLeft();

	PlanNode getRight();

	@Override
	BinaryPlanNodeBuilder<? extends BinaryPlanNode> toBuilder();
}
