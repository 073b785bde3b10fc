/*
 * Each setter returns the builder so calls chain. The ADD, CLEAR, COPY, CREATE, LOAD and MOVE
 * builders override some or all of them with narrower return types.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.PlanNodeBuilder;
import com.drasator.stark.Resource;

/**
 * Builder of a {@link GraphUpdatePlanNode}.
 *
 * @param <T> the kind of node built
 */
public interface GraphUpdatePlanNodeBuilder<T extends GraphUpdatePlanNode> extends PlanNodeBuilder<T> {

	GraphUpdatePlanNodeBuilder<T> silent(boolean theIsSilent);

	GraphUpdatePlanNodeBuilder<T> destination(Resource theResource);

	GraphUpdatePlanNodeBuilder<T> source(Resource theResource);

	GraphUpdatePlanNodeBuilder<T> options(Options theOptions);
}
