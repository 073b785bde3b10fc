/*
 * Base contract for nodes with a single child; toBuilder is narrowed to a unary builder so the
 * child can be replaced.
 */
package com.selrobex.drasator.plan;

/**
 * A plan node with a single child.
 */
public interface UnaryPlanNode extends PlanNode {

	/**
	 * @return the child of this node
	 */
	PlanNode getArg();

	@Override
	UnaryPlanNodeBuilder<? extends UnaryPlanNode> toBuilder();
}
