/*
 * Narrows toBuilder and every builder setter, options included, to AddPlanNodeBuilder, so a chain
 * such as silent(true).source(s).options(o) keeps the ADD builder type without casts.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.common.base.Options;
import com.drasator.stark.Resource;

/**
 * ADD: adds the statements of the source graph to the destination graph.
 */
public interface AddPlanNode extends GraphUpdatePlanNode {

	@Override
	AddPlanNodeBuilder toBuilder();

	interface AddPlanNodeBuilder extends GraphUpdatePlanNodeBuilder<AddPlanNode> {

		@Override
		AddPlanNodeBuilder silent(boolean theIsSilent);

		@Override
		AddPlanNodeBuilder destination(Resource theResource);

		@Override
		AddPlanNodeBuilder source(Resource theResource);

		@Override
		AddPlanNodeBuilder options(Options theOptions);
	}
}
