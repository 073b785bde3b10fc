/*
 * Unary node carrying named query hints that apply to the plan below it; its builder takes the
 * hints map alongside the child.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.query.hints.Hint;

import java.util.Map;

/**
 * A node that carries query hints (by name) for the part of the plan below it.
 */
public interface HintNode extends UnaryPlanNode {

	/**
	 * @return the hints, by name
	 */
	Map<String, Hint<?>> hints();

	@Override
	HintNodeBuilder toBuilder();

	@Override
	HintNode copy();

	interface HintNodeBuilder extends UnaryPlanNodeBuilder<HintNode> {

		@Override
		HintNodeBuilder arg(PlanNode theNode);

		HintNodeBuilder hints(Map<String, Hint<?>> theHints);
	}
}
