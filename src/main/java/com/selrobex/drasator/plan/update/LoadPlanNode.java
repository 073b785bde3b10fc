/*
 * Narrows toBuilder and the silent, destination and source setters to LoadPlanNodeBuilder. options
 * still returns the general builder type.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Resource;

/**
 * LOAD: loads a document into a graph.
 */
public interface LoadPlanNode extends GraphUpdatePlanNode {

	@Override
	LoadPlanNodeBuilder toBuilder();

	interface LoadPlanNodeBuilder extends GraphUpdatePlanNodeBuilder<LoadPlanNode> {

		@Override
		LoadPlanNodeBuilder silent(boolean theIsSilent);

		@Override
		LoadPlanNodeBuilder destination(Resource theResource);

		@Override
		LoadPlanNodeBuilder source(Resource theResource);
	}
}
