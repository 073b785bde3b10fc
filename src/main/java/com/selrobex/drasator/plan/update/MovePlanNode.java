/*
 * Narrows toBuilder and the silent, destination and source setters to MovePlanNodeBuilder, so
 * chained calls keep the MOVE type. options is not narrowed.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Resource;

/**
 * MOVE: moves the statements of the source graph to the destination graph.
 */
public interface MovePlanNode extends GraphUpdatePlanNode {

	@Override
	MovePlanNodeBuilder toBuilder();

	interface MovePlanNodeBuilder extends GraphUpdatePlanNodeBuilder<MovePlanNode> {

		@Override
		MovePlanNodeBuilder silent(boolean theIsSilent);

		@Override
		MovePlanNodeBuilder destination(Resource theResource);

		@Override
		MovePlanNodeBuilder source(Resource theResource);
	}
}
