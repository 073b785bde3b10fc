/*
 * Narrows toBuilder and the silent, destination and source setters to ClearPlanNodeBuilder.
 * options is not narrowed, so calling it returns the general graph update builder type.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Resource;

/**
 * CLEAR: removes the statements of a graph (or of the default, named or all graphs).
 */
public interface ClearPlanNode extends GraphUpdatePlanNode {

	@Override
	ClearPlanNodeBuilder toBuilder();

	interface ClearPlanNodeBuilder extends GraphUpdatePlanNodeBuilder<ClearPlanNode> {

		@Override
		ClearPlanNodeBuilder silent(boolean theIsSilent);

		@Override
		ClearPlanNodeBuilder destination(Resource theResource);

		@Override
		ClearPlanNodeBuilder source(Resource theResource);
	}
}
