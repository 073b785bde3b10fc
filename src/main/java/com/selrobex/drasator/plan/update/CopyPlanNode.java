/*
 * Like the ADD node, narrows toBuilder and all four builder setters, options included, to
 * CopyPlanNodeBuilder, so chained calls keep the COPY builder type throughout.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.common.base.Options;
import com.drasator.stark.Resource;

/**
 * COPY: replaces the destination graph with the statements of the source graph.
 */
public interface CopyPlanNode extends GraphUpdatePlanNode {

	@Override
	CopyPlanNodeBuilder toBuilder();

	interface CopyPlanNodeBuilder extends GraphUpdatePlanNodeBuilder<CopyPlanNode> {

		@Override
		CopyPlanNodeBuilder silent(boolean theIsSilent);

		@Override
		CopyPlanNodeBuilder destination(Resource theResource);

		@Override
		CopyPlanNodeBuilder source(Resource theResource);

		@Override
		CopyPlanNodeBuilder options(Options theOptions);
	}
}
