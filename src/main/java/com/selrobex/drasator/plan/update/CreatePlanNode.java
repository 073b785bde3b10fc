/*
 * Narrows toBuilder and the silent, destination and source setters to CreatePlanNodeBuilder.
 * options keeps the general return type, so a chain loses the CREATE type after it.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Resource;

/**
 * CREATE: creates a graph.
 */
public interface CreatePlanNode extends GraphUpdatePlanNode {

	@Override
	CreatePlanNodeBuilder toBuilder();

	interface CreatePlanNodeBuilder extends GraphUpdatePlanNodeBuilder<CreatePlanNode> {

		@Override
		CreatePlanNodeBuilder silent(boolean theIsSilent);

		@Override
		CreatePlanNodeBuilder destination(Resource theResource);

		@Override
		CreatePlanNodeBuilder source(Resource theResource);
	}
}
